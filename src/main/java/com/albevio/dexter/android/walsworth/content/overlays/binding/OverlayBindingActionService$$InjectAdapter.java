package com.albevio.dexter.android.walsworth.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayBindingActionService>} which injects {@code Inject com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService()}.
 * Most developers should never use this adapter directly and should instead ask the injector to
 * get instances of {@link OverlayBindingActionService}.
 *
 * @see dagger.ObjectGraph
 * @see OverlayBindingActionService
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService> {
  private Binding<BindingsFactory> _bindingsFactory;

  public OverlayBindingActionService$$InjectAdapter() {
    // With no provide key, this adapter only injects members into an existing instance and does
    // not construct one.
    super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }

  /**
   * Upon injection, dagger retrieves a {@code Binding<BindingsFactory>} from the dependency
   * Binding Manager. We preserve a reference to this binding for later use
   * in the {@link #injectMembers(OverlayBindingActionService)} method.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must name BindingsFactory exactly, or linking fails.
    _bindingsFactory = (Binding<BindingsFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declared as a members-injection dependency so the linker resolves it before injectMembers
    // runs.
    injectMembersBindings.add(_bindingsFactory);
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    // Sets the package-private field. The constructor then reads it through inject(this).
    object._bindingsFactory = _bindingsFactory.get();
  }

}
