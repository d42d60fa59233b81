/*
 * Gives SlideshowAnimator its injected field through Dagger's binding API. attach looks up the
 * AnimatorSetFactory binding by its key, getDependencies reports it as a members-only dependency,
 * and injectMembers copies one instance from it into the target's field. attach has to run before
 * injectMembers, because the binding field is null until then.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    // The members/ key and null provider key give a binding that fills fields and never constructs
    // SlideshowAnimator.
    super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.overlays.AnimatorSetFactory", SlideshowAnimator.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override public void injectMembers(SlideshowAnimator object) {
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
