/*
 * Dependency-injection binding for RegistrationIntentService. attach looks up the SettingsService
 * and PushService bindings, get builds the service with its no-argument constructor, and
 * injectMembers sets both fields. attach must run before get or injectMembers.
 */
package com.albevio.dexter.android.walsworth.push;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
  private Binding<SettingsService> _settingsService;
  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter() {
    // The false flag leaves the binding unscoped, and get builds a new service on every call.
    super("com.albevio.dexter.android.walsworth.push.RegistrationIntentService", "members/com.albevio.dexter.android.walsworth.push.RegistrationIntentService", false, RegistrationIntentService.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("com.albevio.dexter.android.walsworth.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are listed, since the constructor takes no injected arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  @Override
  public RegistrationIntentService get() {
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RegistrationIntentService object) {
    object._settingsService = _settingsService.get();
    // PushService comes from its singleton binding, so every registration run talks to the same
    // PushService instance.
    object._pushService = _pushService.get();
  }

}
