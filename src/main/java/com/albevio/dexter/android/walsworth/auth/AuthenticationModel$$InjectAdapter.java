/*
 * Dagger binding that builds and injects the singleton AuthenticationModel. attach resolves seven
 * bindings by key. getDependencies splits them into the two the constructor needs (signal factory
 * and authentication provider) and the five that fill fields. get calls the constructor with the
 * first two, then injectMembers assigns the rest, so the model's constructor runs while its
 * injected fields are still null.
 */
package com.albevio.dexter.android.walsworth.auth;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a singleton {@code AuthenticationModel}'s members.
 */
public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel> implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
  /**
   * Bindings for the five field-injected dependencies; they are null until attach runs.
   */
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PinManager> pinManagerBinding;
  private Binding<DatabaseUtils> databaseUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;

  public AuthenticationModel$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", "members/com.albevio.dexter.android.walsworth.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and the model class is passed as the requiring type,
    // which Dagger uses when reporting a missing binding.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    pinManagerBinding = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    databaseUtilsBinding = (Binding<DatabaseUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go in getBindings because they must exist before the model does; field
    // dependencies go in injectMembersBindings.
    getBindings.add(signalFactoryBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(pinManagerBinding);
    injectMembersBindings.add(databaseUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public AuthenticationModel get() {
    // Argument order matches the constructor: signal factory first, then provider.
    AuthenticationModel result = new AuthenticationModel(signalFactoryBinding.get(), authenticationProviderBinding.get());
    // Runs after the constructor, so anything the constructor triggers cannot yet use
    // _operationFactory, _executor, _pinManager, _databaseUtils or _settingsService.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationModel object) {
    // Each get returns that binding's instance, which is written into a package-private field of
    // the model.
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._pinManager = pinManagerBinding.get();
    object._databaseUtils = databaseUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }

}
