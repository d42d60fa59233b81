/*
 * Dagger binding that fills the injected MemoryManager field of InvalidateLifecycleButton. attach
 * asks the linker for the MemoryManager binding, getDependencies reports it as a members-injection
 * dependency, and injectMembers assigns the resolved instance to the field, so attach must run
 * before injectMembers.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import com.albevio.dexter.android.walsworth.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of com.albevio.dexter.android.walsworth.collectionview.view.InvalidateLifecycleButton
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
    implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // A null provide key makes this a members-only binding: it injects a button that already
    // exists rather than creating one.
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override public void injectMembers(InvalidateLifecycleButton object) {
    object._memoryManager = _memoryManager.get();
  }
}
