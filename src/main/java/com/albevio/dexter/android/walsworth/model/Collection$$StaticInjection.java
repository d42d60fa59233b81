/*
 * Sets the static PersistenceManager that Collection.getDao relies on. attach resolves the binding
 * and inject writes its value into Collection._persistenceManager, so attach must run before
 * inject.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which injects the static
 * members of Collection.
 */
public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // One value shared by every Collection; getDao reads it the first time it creates the DAO.
    Collection._persistenceManager = _persistenceManager.get();
  }
}
