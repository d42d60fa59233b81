/*
 * Dagger members injector for PurchaseOperation. attach looks up bindings for the purchasing and
 * entitlement services and for Operation's own members, and getDependencies reports them.
 * injectMembers fills the two fields and then lets the Operation binding inject the inherited
 * ones. attach must run before injectMembers, or the binding fields are still null.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation>
    implements MembersInjector<PurchaseOperation>
{
    private Binding<PurchasingService> _purchasingService;
    private Binding<EntitlementService> _entitlementService;

    private Binding<Operation> supertype;

    public PurchaseOperation$$InjectAdapter()
    {
        // No provide key: the operation is built by its own constructor and only receives members,
        // and the binding is not a singleton.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.PurchaseOperation", false, PurchaseOperation.class);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.albevio.dexter.android.walsworth.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());

        // Requested by members key, so Operation's own injected fields are filled too.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_purchasingService);
        injectMembersBindings.add(_entitlementService);

        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PurchaseOperation object)
    {
        object._purchasingService = _purchasingService.get();
        object._entitlementService = _entitlementService.get();

        // Superclass members are injected after this class's fields.
        supertype.injectMembers(object);
    }

}
