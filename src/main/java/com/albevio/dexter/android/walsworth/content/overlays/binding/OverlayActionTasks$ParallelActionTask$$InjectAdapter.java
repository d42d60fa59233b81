/*
 * Fills the BackgroundExecutor field of a ParallelActionTask so the task can hand its members to
 * an executor. attach resolves the binding by its type key, getDependencies lists it as a member
 * dependency, and injectMembers copies its value into the task, which must happen after attach.
 */
package com.albevio.dexter.android.walsworth.content.overlays.binding;

import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Members injector for OverlayActionTasks$ParallelActionTask.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // ParallelActionTask triggers injection from its constructor, before it builds members, so
    // this field is set whenever run is called.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
