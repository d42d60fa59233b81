/*
 * Provides LocalSettingsReader to the Dagger 1 graph through constructor injection. attach looks
 * up the Context binding, getDependencies lists it as a get dependency, and get passes the
 * resolved Context to the constructor. No MembersInjector is needed because the class has no
 * injected fields, and attach must run before get.
 */
package com.albevio.dexter.android.walsworth.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.configuration.LocalSettingsReader", "members/com.albevio.dexter.android.walsworth.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
