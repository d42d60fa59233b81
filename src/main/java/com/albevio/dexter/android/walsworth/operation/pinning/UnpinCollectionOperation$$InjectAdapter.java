/*
 * Dagger members-injection binding for UnpinCollectionOperation. attach looks up the PurgeManager,
 * PinUtils and Operation-members bindings through the linker. getDependencies reports the same
 * three bindings. injectMembers fills the two fields and then hands the object to the supertype
 * binding. attach has to run before injectMembers, because the binding fields stay null until it
 * does.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation>
    implements MembersInjector<UnpinCollectionOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public UnpinCollectionOperation$$InjectAdapter() {
    // The null provide key means this binding does not create instances; it only injects members
    // into an object that was already built.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
  }

  @Override public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
    // The Operation members key covers the fields Operation declares. The trailing false, true
    // arguments relax the lookup so that it does not require Operation to have injections of its
    // own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(UnpinCollectionOperation object) {
    object._purgeManager = _purgeManager.get();
    object._pinUtils = _pinUtils.get();
    // This class's own fields are set first, and then the supertype's members are injected into
    // the same object.
    supertype.injectMembers(object);
  }
}
