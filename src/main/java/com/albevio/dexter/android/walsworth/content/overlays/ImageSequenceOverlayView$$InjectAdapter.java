/*
 * Fills the four injected fields of ImageSequenceOverlayView from the object graph. attach looks
 * up each dependency's binding by key through the Linker. getDependencies reports those bindings
 * as member-injection dependencies, and injectMembers copies each binding's get() result into the
 * matching field. attach must run first, because the other two methods read the binding fields it
 * sets.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing the field injections for an instance
 */
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView> implements MembersInjector<ImageSequenceOverlayView> {
  /**
   * Each binding is null until attach runs, so getDependencies and injectMembers depend on the
   * linker having attached this adapter first.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;

  public ImageSequenceOverlayView$$InjectAdapter() {
    // A null provide key and the "members/" key make this a members-only binding. It fills fields
    // of an existing instance and never provides one, and the false flag marks it as not a
    // singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time according
   * to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every request names the view class as the requester and resolves its key with this adapter's
    // class loader.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", ImageSequenceOverlayView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager", ImageSequenceOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", ImageSequenceOverlayView.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings for the instance's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings rather than getBindings because they feed fields, not a
    // constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(ImageSequenceOverlayView object) {
    // The fields are assigned directly, so on the view they must stay non-private and in this
    // package.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
