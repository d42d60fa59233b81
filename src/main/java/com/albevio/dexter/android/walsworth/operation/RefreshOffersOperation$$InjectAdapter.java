/*
 * Dagger member-injection binding for RefreshOffersOperation. attach looks up the
 * EntitlementService binding and the Operation members binding through the linker, and
 * getDependencies reports both as member dependencies. injectMembers sets the entitlement field
 * and then hands the object to the Operation binding for its inherited fields. attach must run
 * before injectMembers, because both binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshOffersOperation$$InjectAdapter
        extends Binding<RefreshOffersOperation>
        implements MembersInjector<RefreshOffersOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public RefreshOffersOperation$$InjectAdapter() {
        // The provide key is null, so this binding can only inject fields into instances that are
        // built elsewhere with their element argument; it never constructs one itself.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.RefreshOffersOperation", NOT_SINGLETON, RefreshOffersOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshOffersOperation object) {
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }

}
