/*
 * Sets DynamicBanner's static persistence manager. attach() fetches the PersistenceManager binding
 * from the linker, and inject() stores the provided instance in the static field that getDao()
 * uses to build the Dao.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBanner$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.persistence.PersistenceManager", DynamicBanner.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
