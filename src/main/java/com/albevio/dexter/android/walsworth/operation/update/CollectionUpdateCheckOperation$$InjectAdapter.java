/*
 * Wires the injected field of CollectionUpdateCheckOperation into an existing instance. attach
 * resolves a binding for CollectionDependencyHelper and a members-only binding for
 * EntityUpdateCheckOperation. getDependencies reports both to the graph. injectMembers then fills
 * _helper first and hands the same object to the superclass binding, which fills the inherited
 * fields.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing the member injection in {@link com.albevio.dexter.android.walsworth.operation.update.CollectionUpdateCheckOperation} dependencies.
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  /**
   * Supplies the value assigned to the operation's package-visible _helper field.
   */
  private Binding<CollectionDependencyHelper> _helper;
  /**
   * Members binding for the parent class, so fields injected there are set too.
   */
  private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionUpdateCheckOperation$$InjectAdapter() {
      // There is no provide key, so this binding only injects members of an instance built
      // elsewhere. It is registered under the "members/" key and is not a singleton.
      super(null, "members/com.albevio.dexter.android.walsworth.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
    }

    @Override
    public void attach(Linker linker) {
      _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
      // The "members/" prefix asks for the parent's field-injection binding rather than a way to
      // construct the parent.
      supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_helper);
      injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionUpdateCheckOperation object) {
      object._helper = _helper.get();
      // Injecting the superclass after the helper completes the object, since this adapter only
      // knows the one field declared in the subclass.
      supertype.injectMembers(object);
    }

}
