package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageLocationFactory>} implementation which provides
 * instances when the {@code Injector} is asked for a {@code StorageLocationFactory}.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {
  public StorageLocationFactory$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.StorageLocationFactory", "members/com.albevio.dexter.android.walsworth.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  /**
   * Returns an instance of {@code StorageLocationFactory} with its
   * dependencies injected.
   */
  @Override public StorageLocationFactory get() {
    // No dependencies, so no attach step is needed and a plain constructor call suffices.
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }

}
