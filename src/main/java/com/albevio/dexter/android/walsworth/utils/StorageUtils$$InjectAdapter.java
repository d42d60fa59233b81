/*
 * Supplies Dagger with StorageUtils instances. attach resolves seven bindings through the linker,
 * and getDependencies reports them: four as constructor dependencies and three as field
 * dependencies. get builds the object from the constructor bindings and then fills its fields
 * through injectMembers. attach has to run before get or injectMembers, because the binding fields
 * stay null until it does.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Inject adapter class
 *
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements Provider<StorageUtils>, MembersInjector<StorageUtils> {
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<ActivityLifecycleService> parameter_activityLifecycleService;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<FileUtils> field__fileUtils;
  private Binding<StorageLocationFactory> field__storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag set to true
    // to match the @Singleton on StorageUtils, and the class that requires this binding.
    super("com.albevio.dexter.android.walsworth.utils.StorageUtils", "members/com.albevio.dexter.android.walsworth.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the dependency, and StorageUtils.class is
    // passed as the requester. The class loader is this adapter's own, so the lookup resolves
    // against the same classes as the adapter.
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    parameter_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather the entire dependency graph(s) of bindings/providers
   * according to their individual dependency graph(s).
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings,
    // which lets the graph tell what must exist before construction from what is set afterwards.
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_activityLifecycleService);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  @Override
  public StorageUtils get() {
    // The argument order must match the order of the StorageUtils constructor parameters. Fields
    // are filled only after construction, so the constructor cannot use _deviceUtils, _fileUtils
    // or _storageLocationFactory.
    StorageUtils result = new StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageUtils object) {
    // These fields have no access modifier, so this adapter can assign them directly only because
    // it sits in the same package as StorageUtils.
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }

}
