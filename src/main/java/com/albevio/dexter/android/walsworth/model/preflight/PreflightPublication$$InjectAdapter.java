/*
 * Dagger members injector for PreflightPublication that fills the instance fields of an object
 * that already exists and never constructs one. attach looks up the EntityFactory,
 * NetworkExecutor, SettingsService and HttpUtils bindings through the linker. getDependencies
 * reports all four as members-injection dependencies, and injectMembers copies an instance from
 * each binding into the target, so attach must run before injectMembers.
 */
package com.albevio.dexter.android.walsworth.model.preflight;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public PreflightPublication$$InjectAdapter() {
    // A null provide key means the graph can only inject members into a PreflightPublication,
    // which fits a class that has no no-argument constructor and injects itself from its own init.
    super(null, "members/com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }

  /*
   * Initialize the dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
  }

  /*
   * Add our dependencies to `injectMembersBindings`.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled; the getBindings set stays untouched because this binding
    // offers no get.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }
  
  /*
   * Inject the annotated field members of the given instance.
   */
  @Override
  public void injectMembers(PreflightPublication object) {
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
