/*
 * Dagger members-injection binding for UnpinCollectionOperationList. attach resolves the
 * CollectionEvents, PinManager and OperationList-members bindings through the linker.
 * getDependencies lists those three bindings as member-injection dependencies. injectMembers
 * assigns the two fields and then passes the object to the supertype binding so that
 * OperationList's own members are filled. attach must be called before injectMembers, because the
 * bindings are null until it has run.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UnpinCollectionOperationList$$InjectAdapter extends Binding<UnpinCollectionOperationList>
    implements MembersInjector<UnpinCollectionOperationList> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PinManager> _pinManager;
  private Binding<OperationList> supertype;

  public UnpinCollectionOperationList$$InjectAdapter() {
    // The null provide key leaves this binding able only to inject fields into an object that
    // already exists, not to construct one.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperationList", false, UnpinCollectionOperationList.class);
  }

  @Override public void attach(Linker linker) {
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.CollectionEvents", UnpinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", UnpinCollectionOperationList.class, getClass().getClassLoader());
    // The trailing false, true arguments relax the lookup so that OperationList is not required to
    // declare injections itself.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationList", UnpinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(UnpinCollectionOperationList object) {
    object._collectionEvents = _collectionEvents.get();
    object._pinManager = _pinManager.get();
    // The subclass fields are assigned before the supertype's members are injected into the same
    // object.
    supertype.injectMembers(object);
  }
}
