/*
 * Dagger binding that fills the three injected fields of CollectionDrawerLayout. attach must run
 * first: it asks the Linker for a binding for each field type. getDependencies then reports those
 * bindings to the graph, and injectMembers copies each binding's value into the target object.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Class used to inject instances of the {@link CollectionDrawerLayout} class.
 */
public final class CollectionDrawerLayout$$InjectAdapter extends Binding<CollectionDrawerLayout> implements MembersInjector<CollectionDrawerLayout> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public CollectionDrawerLayout$$InjectAdapter() {
    // Passes no provide key, only the members-injection key. The binding is not a singleton, and
    // the layout class is given as the class that requires it.
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout", false, com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified type name. The layout class is named as the
    // requester, and this adapter's class loader is used.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set, since they are fields and there is no
    // constructor to supply.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(CollectionDrawerLayout object) {
    // Writes the package-private fields directly; each get() asks its binding for the value to
    // assign.
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }

}
