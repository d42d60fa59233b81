/*
 * Injects the dependency fields of CollectionDownloadManager through the Dagger binding API.
 * attach looks up bindings for OperationFactory, ThreadUtils and BackgroundExecutor by key, plus
 * the members binding of AbstractEntityDownloadManager. getDependencies reports all four to the
 * graph. injectMembers then copies the resolved instances into the manager's fields. attach must
 * run first, because the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<AbstractEntityDownloadManager> supertype;

  /**
   * The null provider key and the "members/" key make this a members-only binding: it fills fields
   * of an existing instance but never constructs one.
   */
  public CollectionDownloadManager$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
    // The superclass is requested by its members key so that its own adapter injects the inherited
    // fields.
    supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.download.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set, and none into getBindings, because
    // this binding provides no instances.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionDownloadManager object) {
    object._operationFactory = _operationFactory.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    // Inherited fields are filled last, after the three subclass fields, by the superclass's
    // adapter.
    supertype.injectMembers(object);
  }

}
