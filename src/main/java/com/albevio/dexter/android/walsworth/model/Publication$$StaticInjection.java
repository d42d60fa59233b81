package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding between static fields of {@code Publication} and provides key. Implements
 * {@code attach} to fetch dependent bindings, and {@code inject} to assign static fields.
 */
public final class Publication$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * The PersistenceManager binding is resolved here, before inject() runs.
   */
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.persistence.PersistenceManager", Publication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // This must happen before Publication.getDao() is first called, since getDao uses this static
    // field.
    Publication._persistenceManager = _persistenceManager.get();
  }
}
