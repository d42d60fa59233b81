/*
 * Dagger members-injection binding for ImagePanOverlayView: attach asks the linker for ViewFactory
 * and RendererFactory bindings, getDependencies reports them, and injectMembers copies their
 * values into the view's fields, so attach must have run before injectMembers.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ViewFactory> _viewFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key means this binding only injects fields into an existing instance and
    // never constructs one.
    super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }
  @Override public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", ImagePanOverlayView.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.RendererFactory", ImagePanOverlayView.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_rendererFactory);
  }
  @Override public void injectMembers(ImagePanOverlayView object) {
    object._viewFactory = _viewFactory.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
