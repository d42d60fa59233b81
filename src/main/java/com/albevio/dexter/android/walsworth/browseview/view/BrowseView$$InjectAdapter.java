/*
 * Fills the five injected fields of a BrowseView from a Dagger 1 object graph, then hands the same
 * instance to the binding for DpsRecyclerView so that superclass fields are filled too. The Linker
 * must call attach first, because every Binding field stays null until then and both
 * getDependencies and injectMembers read them. injectMembers is the only entry point that touches
 * a BrowseView; this binding never constructs one.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.collectionview.view.DpsRecyclerView;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a members injector for instances of {@link BrowseView}.
 */
public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter() {
    // The null provide key makes this a members-only binding that can inject an existing instance
    // but cannot create one; false marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.browseview.view.BrowseView", false, BrowseView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", BrowseView.class, getClass().getClassLoader());
    // In this overload, false lets the superclass have no injectable members, and true marks the
    // binding as a library binding.
    supertype = (Binding<DpsRecyclerView>)linker.requestBinding(
        "members/com.albevio.dexter.android.walsworth.collectionview.view.DpsRecyclerView", BrowseView.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally get dependencies according to their dependency
   * graph.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into the members set because each is used only for field injection,
    // which lets the graph check that they resolve before injectMembers runs.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override public void injectMembers(BrowseView object) {
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    object._memoryManager = _memoryManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Without this call, any injected fields that DpsRecyclerView declares would stay null.
    supertype.injectMembers(object);
  }
}
