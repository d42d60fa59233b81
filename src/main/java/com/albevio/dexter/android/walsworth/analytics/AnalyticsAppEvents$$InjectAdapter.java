/*
 * Supplies AnalyticsAppEvents to Dagger, both as a provider of new instances and as a field
 * injector for existing ones. The linker calls attach first, which resolves the three dependency
 * bindings by their fully qualified type names. getDependencies then reports those bindings for
 * graph validation. get and injectMembers read the bindings' values, so attach must have run
 * before either is called.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents>
        implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The two keys are the provide key and the members-injection key. The true flag marks the
    // binding as a singleton, matching the @Singleton annotation on AnalyticsAppEvents.
    super("com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents", "members/com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  /**
   * Uses the bindings to look up injectable dependencies. This is an
   * optional step. The linker uses this method to validate that all
   * dependencies are bound to a corresponding provider.
   */
  @Override
  public void attach(Linker linker) {
    // AnalyticsAppEvents.class is passed as the requiring type, and each result is cast without a
    // check to the field's binding type.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this type to {@code getBindings} and {@code
   * injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings and getBindings stays empty, because the constructor
    // takes no arguments and every dependency is a field.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsAppEvents get() {
    // The no-arg constructor builds the instance, and injectMembers then assigns its three
    // package-private fields.
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }

}
