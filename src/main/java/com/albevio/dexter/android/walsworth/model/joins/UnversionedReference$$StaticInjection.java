/*
 * Sets the static PersistenceManager that UnversionedReference.getDao uses to create its shared
 * Dao. attach must run before inject.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection member binding for {@code com.albevio.dexter.android.walsworth.model.joins.UnversionedReference}.
 */
@SuppressWarnings("unchecked")
public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // This is a class-wide field, so one value serves every instance, and getDao reads it.
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
