/*
 * Dagger members-injection binding that fills the two injected factory fields of
 * ScrollableFrameOverlayView. attach asks the linker for each factory binding by its type key.
 * getDependencies reports those bindings as member-injection dependencies. injectMembers then
 * copies each binding's instance into the view, so attach must run before injectMembers.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements
    MembersInjector<ScrollableFrameOverlayView> {

  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // The null provides key means this binding only injects members and never constructs the view;
    // false marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.ScrollableFrameOverlayView", false,
        ScrollableFrameOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // fields
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory",
        ScrollableFrameOverlayView.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding(
            "com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory",
            ScrollableFrameOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // fields
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public void injectMembers(ScrollableFrameOverlayView object) {
    // Direct assignment works because the target fields are package-private and this adapter
    // shares their package.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
