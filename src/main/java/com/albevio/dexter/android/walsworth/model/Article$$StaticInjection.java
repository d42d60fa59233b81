/*
 * Fills Article's static _persistenceManager field. attach() must run before inject(), because
 * inject() reads the binding that attach() resolves. Article.getDao() dereferences that static
 * field.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", Article.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    Article._persistenceManager = _persistenceManager.get();
  }
}
