/*
 * Fills the static PersistenceManager of FilteredCollectionData from a binding that attach
 * resolves, so inject must run after attach.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // getDao reads this field, so it must be set before the first DAO access.
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
