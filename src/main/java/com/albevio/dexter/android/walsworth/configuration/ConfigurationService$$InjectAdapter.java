/*
 * Builds ConfigurationService for the Dagger 1 graph by field injection. attach looks up bindings
 * for the parser, the preferences factory and the HTTP helper, and getDependencies registers all
 * three as members-injection dependencies. get calls the no-arg constructor and then
 * injectMembers, which fills the three package-private fields from their bindings. attach assigns
 * those bindings, so it must complete before get or injectMembers runs.
 */
package com.albevio.dexter.android.walsworth.configuration;

import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    // The plain key serves get and the members/ key serves injectMembers; true makes the provided
    // service a singleton.
    super("com.albevio.dexter.android.walsworth.configuration.ConfigurationService", "members/com.albevio.dexter.android.walsworth.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Dependencies are looked up by fully qualified class name, so each one must be bound under
    // exactly that key, as ConfigurationParser is by its own adapter.
    _configParser = (Binding<ConfigurationParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // Assigns the fields directly, which works because they are not private and this adapter
    // shares their package.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
