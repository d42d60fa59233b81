package com.albevio.dexter.android.walsworth.placeholder.peekaboo;

import android.content.Context;

import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PeekabooManager>} implementation which provides PeekabooManager through constructor injection.
 * Do not reference this class directly; refer to PeekabooManager itself.
 */
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  /** Public Constructor for PeekabooManager$$InjectAdapter */
  public PeekabooManager$$InjectAdapter() {
    // The flag true marks the binding as singleton, matching @Singleton on PeekabooManager.
    super("com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager", "members/com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }
  /**
   * Used internally to link bindings/provides together.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These keys are fully qualified type names. They must match the keys under which Context and
    // PreferencesService are bound, or linking cannot resolve them.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally. @see Binding#getDependencies(Set, Set).
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reporting both dependencies lets the graph be checked before get() is first called.
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  /**
   * The provide method for the Binding member superclass, used to satisfy the Provider<T> component of the Binding subclass.
   */
  @Override
  public PeekabooManager get() {
    // The argument order must match PeekabooManager(Context, PreferencesService).
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

}
