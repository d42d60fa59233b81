/*
 * Supplies PurgeManager instances to a Dagger object graph. The constructor registers the class's
 * provide and members keys with the singleton flag set. attach() must run before get(), because it
 * asks the linker for one binding per constructor dependency and stores them in the fields.
 * getDependencies() reports those five bindings so the graph can link them. get() then takes a
 * value from each binding and passes them to the PurgeManager constructor.
 */
package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} and {@code Provider} of {@code PurgeManager}.
 */
public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  // bindings of our dependencies
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  /**
   * The first key is used to provide instances and the second for members injection. The true flag
   * asks the graph to keep one shared instance.
   */
  public PurgeManager$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", "members/com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // get the unique bindings for each of our dependencies
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    // PurgeManager.class is recorded as the type requiring the binding. This adapter's class
    // loader is handed to the linker for resolving the dependency.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public PurgeManager get() {
      // The argument order must match the PurgeManager constructor: settings, executor, operation
      // factory, file utilities, then database utilities.
      PurgeManager result =
          new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(),
              fileUtils.get(), databaseUtils.get());
      return result;
  }
}
