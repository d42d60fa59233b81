/*
 * Dagger members-injection binding for OperationProgressBar. attach resolves the ThreadUtils
 * binding through the linker, getDependencies lists it among the members-injection dependencies,
 * and injectMembers writes the instance into the bar's _threadUtils field. The null provide key
 * means it injects bars that already exist and does not construct them.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressBar
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar>
    implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(OperationProgressBar object) {
    // Relies on attach having run first, which resolves _threadUtils.
    object._threadUtils = _threadUtils.get();
  }
}
