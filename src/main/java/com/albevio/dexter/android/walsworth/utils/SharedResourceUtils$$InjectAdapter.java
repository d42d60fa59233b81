package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedResourceUtils>} implementation which provides
 * instances when the {@code Injector} is asked for a {@code SharedResourceUtils}.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {
  private Binding<SettingsService> settingsService;

  public SharedResourceUtils$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag matching @Singleton, and
    // the class it is required by.
    super("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", "members/com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", true, SharedResourceUtils.class);
  }

  /**
   * Used internally by Dagger to resolve references to types
   * specified in {@code @Inject}-annotated constructors.
   */
  @Override public void attach(Linker linker) {
    // The key string must be the fully qualified SettingsService name, or linking fails.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", SharedResourceUtils.class, getClass().getClassLoader());
  }

  /**
   * Adds this class's own dependencies to {@code getBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
  }

  /**
   * Returns an instance of {@code SharedResourceUtils} with its
   * dependencies injected.
   */
  @Override public SharedResourceUtils get() {
    // Builds a new instance through the @Inject constructor with the linked SettingsService.
    SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
    return result;
  }

}
