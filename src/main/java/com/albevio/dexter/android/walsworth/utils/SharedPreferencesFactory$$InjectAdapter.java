/*
 * Dagger binding for SharedPreferencesFactory, marked singleton by the true flag. It has no
 * dependencies to link, so get() simply calls the no-argument constructor.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory", "members/com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
