/*
 * Dagger binding that builds AnalyticsTracker through its no-argument constructor and then fills
 * its five injected fields. attach looks up one binding per field from the linker, getDependencies
 * reports them as members-injection dependencies, and get or injectMembers reads each one. attach
 * must run first, since the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.utils.AlertUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding for the Analytics service.
 *
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  /**
   * One binding per injected field of AnalyticsTracker, each set in attach and read in
   * injectMembers.
   */
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The first key serves provider requests and the second, prefixed "members/", serves
    // members-only injection; true marks the binding as a singleton, matching the class's
    // @Singleton.
    super("com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker", "members/com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and AnalyticsTracker is passed as
    // the class that requires it.
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into injectMembersBindings and none into getBindings, because the constructor
    // takes no arguments and every dependency arrives by field injection.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public AnalyticsTracker get() {
    // The object is built empty and completed by injectMembers, so its fields are null until that
    // call returns.
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void injectMembers(AnalyticsTracker object) {
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
