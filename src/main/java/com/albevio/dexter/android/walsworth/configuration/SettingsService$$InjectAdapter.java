/*
 * Builds SettingsService instances for a Dagger 1 object graph. attach asks the Linker for one
 * binding per constructor dependency, looked up by fully qualified key. getDependencies reports
 * those same bindings so the graph can check and order them. get calls each binding's get and
 * passes the results to the SettingsService constructor. attach must run before the other two
 * methods, because the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.configuration;

import com.albevio.dexter.android.walsworth.utils.BackdoorUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SettingsService>} which also implements {@code Provider<SettingsService>}.
 */
public final class SettingsService$$InjectAdapter
  extends Binding<SettingsService>
  implements Provider<SettingsService> {
  /**
   * Each field holds the linked binding for one constructor argument, and only attach sets them.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key; true marks the
    // binding as a singleton, matching the @Singleton annotation on SettingsService.
    super("com.albevio.dexter.android.walsworth.configuration.SettingsService", "members/com.albevio.dexter.android.walsworth.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // SettingsService.class is passed as the class that needs the binding, and the class loader is
    // used to find the binding for each key.
    localSettingsReader = (Binding<LocalSettingsReader>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  /**
   * Appends its direct dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because SettingsService takes everything through its constructor
    // and has no injected fields, so injectMembersBindings is left untouched.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  @Override public SettingsService get() {
    // The arguments must follow the constructor's parameter order exactly.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }

}
