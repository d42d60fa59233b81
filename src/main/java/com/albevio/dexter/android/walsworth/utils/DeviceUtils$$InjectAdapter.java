/*
 * Lets the dependency graph create and fill DeviceUtils. attach must run first to resolve the
 * Resources, SettingsService and PreferencesService bindings by type name. Then get builds an
 * instance through the no-argument constructor and passes it to injectMembers, which copies each
 * resolved value into its field.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.res.Resources;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DeviceUtils}.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
        implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  /**
   * These stay null until attach runs, so get or injectMembers called earlier would throw
   * NullPointerException.
   */
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The first key serves get and the members/ key serves injectMembers; true marks the binding
    // as a singleton, matching the Singleton annotation on DeviceUtils.
    super("com.albevio.dexter.android.walsworth.utils.DeviceUtils", "members/com.albevio.dexter.android.walsworth.utils.DeviceUtils", true, DeviceUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for staticInjections or dependencyBindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into getBindings, because the constructor takes
    // no arguments and every dependency arrives through fields.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }

}
