/*
 * Wires the injected field of CollectionVisibilityCheckOperation into an existing instance. attach
 * looks up the EntitlementService binding and the members-only binding of
 * EntityUpdateCheckOperation through the linker. getDependencies lists both as field-injection
 * needs. injectMembers sets _entitlementService and then delegates to the parent binding, which
 * fills the fields declared in the superclass.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing the member injection in {@link com.albevio.dexter.android.walsworth.operation.update.CollectionVisibilityCheckOperation} dependencies.
 */
public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
  /**
   * Provides the service used to fetch content visibility.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionVisibilityCheckOperation$$InjectAdapter() {
      // With a null provide key this binding cannot create instances; it only injects fields into
      // objects constructed elsewhere.
      super(null, "members/com.albevio.dexter.android.walsworth.operation.update.CollectionVisibilityCheckOperation", false, CollectionVisibilityCheckOperation.class);
    }

    @Override
    public void attach(Linker linker) {
      _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
      // Requesting the "members/" key of the parent pulls in its field injection without requiring
      // the parent to be constructible.
      supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation", CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_entitlementService);
      injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionVisibilityCheckOperation object) {
      object._entitlementService = _entitlementService.get();
      // The subclass field is set first; the parent binding then completes the inherited fields on
      // the same object.
      supertype.injectMembers(object);
    }

}
