/*
 * Sets the static PersistenceManager of ArticleSharedResource: attach asks the linker for the
 * PersistenceManager binding, and inject, which needs attach done first, stores that binding's
 * instance in the static field.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // getDao relies on this having run before its first call.
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
