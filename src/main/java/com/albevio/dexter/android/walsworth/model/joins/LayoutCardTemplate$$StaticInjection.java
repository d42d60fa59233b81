/*
 * Dagger static injection for LayoutCardTemplate's shared PersistenceManager. attach() resolves
 * the binding, and inject() then writes its value into the static field. This must happen before
 * LayoutCardTemplate.getDao() first runs, because that method calls the manager to build the DAO.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for static members of {@link com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate}. Dagger
 * creates this class for internal use.
 *
 * @suppress
 */
public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
