/*
 * Supplies OperationManager instances to the Dagger object graph. attach looks up a binding for
 * each of the four constructor dependencies by its fully qualified class name, getDependencies
 * reports those bindings so the graph can link and check them, and get builds an OperationManager
 * from their current values. attach has to run before get or getDependencies, because the four
 * binding fields stay null until it does.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.TimeUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.albevio.dexter.android.walsworth.operation.OperationManager}
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<TimeUtils> timeUtils;

  public OperationManager$$InjectAdapter() {
    // The first key is the one used to provide OperationManager and the second its
    // members-injection key. The true flag marks the binding as a singleton, which matches the
    // @Singleton annotation on OperationManager.
    super("com.albevio.dexter.android.walsworth.operation.OperationManager", "members/com.albevio.dexter.android.walsworth.operation.OperationManager", true, OperationManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // OperationManager.class is passed as the class that requires the binding, and this adapter's
    // class loader is used to resolve the key.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", OperationManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService", OperationManager.class, getClass().getClassLoader());
    timeUtils = (Binding<TimeUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.TimeUtils", OperationManager.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, since OperationManager receives everything through its
    // constructor and has no injected members.
    getBindings.add(executor);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(timeUtils);
  }

  /**
   * Returns the fully provisioned instance.
   */
  @Override
  public OperationManager get() {
    // Each call builds a new instance from the dependencies' get results, so keeping a single
    // instance rests on the singleton flag given to the constructor.
    OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get(), timeUtils.get());
    return result;
  }

}
