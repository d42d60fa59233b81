/*
 * Lets a Dagger object graph fill NavigationController's injected fields. attach looks up a
 * binding for each of the three dependency types by key through the Linker. getDependencies
 * reports those bindings as members-injection dependencies. injectMembers copies each binding's
 * value into the controller's package-private fields. attach must run before injectMembers,
 * because the binding fields stay null until it does.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<BannerEvents> _bannerEvents;

  public NavigationController$$InjectAdapter() {
    // A null provide key and a "members/" key make this a members-only binding that never
    // constructs a controller, and NOT_SINGLETON means nothing is cached between injections.
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController", NOT_SINGLETON, NavigationController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", NavigationController.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", NavigationController.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.BannerEvents", NavigationController.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_bannerEvents);
  }

  @Override
  public void injectMembers(NavigationController object) {
    // Each get() hands back whatever the linked binding supplies, and it is assigned directly to a
    // field of the same name on the controller.
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._bannerEvents = _bannerEvents.get();
  }
}
