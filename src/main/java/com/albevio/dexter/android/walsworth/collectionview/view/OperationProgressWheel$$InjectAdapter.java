/*
 * Dagger members-injection binding for OperationProgressWheel. attach requests the ThreadUtils
 * binding and the members binding of ProgressWheel, and getDependencies reports both.
 * injectMembers sets _threadUtils and then lets the ProgressWheel binding inject the fields
 * declared there, so one call fills the whole class hierarchy. attach must run before
 * injectMembers.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressWheel
 */
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel>
    implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // Requested under the superclass's members key, so it injects ProgressWheel's own fields into
    // this same object rather than providing a new instance.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    supertype.injectMembers(object);
  }
}
