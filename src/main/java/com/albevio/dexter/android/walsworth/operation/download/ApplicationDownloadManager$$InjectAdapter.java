/*
 * Dagger binding that creates the ApplicationDownloadManager singleton through its constructor.
 * attach asks the linker for the ThreadUtils, PinManager and OperationManager bindings,
 * getDependencies reports those three to the graph, and get builds a new instance from their
 * current values. attach has to run before get, because get reads the bindings attach stores.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<PinManager> pinManager;
  private Binding<OperationManager> operationManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    // Passes the provide key, the members key, true for singleton scope, and the class that
    // requires the binding.
    super("com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager", "members/com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified name of its type; the casts are unchecked
    // and rely on the linker returning a binding of that type.
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
    operationManager = (Binding<OperationManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are constructor dependencies, so nothing is added to the members-injection set.
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
    getBindings.add(operationManager);
  }

  @Override
  public ApplicationDownloadManager get() {
    // Argument order must match the constructor parameters: thread utils, pin manager, then
    // operation manager.
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());
    return result;
  }

}
