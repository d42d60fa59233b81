/*
 * Dagger binding that builds the singleton PreferencesService. attach() resolves the
 * SharedPreferencesFactory binding, getDependencies() reports it so the linker can check the
 * graph, and get() passes the factory's instance to the constructor.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The true flag matches the @Singleton annotation on PreferencesService.
    super("com.albevio.dexter.android.walsworth.utils.PreferencesService", "members/com.albevio.dexter.android.walsworth.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // Requires attach() to have run first, otherwise the factory binding is still null.
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
