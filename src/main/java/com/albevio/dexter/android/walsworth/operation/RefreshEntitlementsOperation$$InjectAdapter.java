/*
 * Dagger members injector for RefreshEntitlementsOperation, which is built by its own constructor
 * and then handed its entitlement and logging services. attach resolves those two bindings plus
 * the members binding of Operation, and getDependencies reports all three as members dependencies.
 * injectMembers sets the two fields before injecting the inherited Operation members, and attach
 * has to run before it.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation>
    implements MembersInjector<RefreshEntitlementsOperation>
{
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService> _loggingService;

    private Binding<Operation> supertype;

    public RefreshEntitlementsOperation$$InjectAdapter()
    {
        // A null provide key and a false singleton flag mean only members injection is offered.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.albevio.dexter.android.walsworth.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());

        // Uses the members key, so the inherited Operation fields are filled in injectMembers.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // There are no constructor dependencies, so getBindings stays empty.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);

        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshEntitlementsOperation object)
    {
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();

        supertype.injectMembers(object);
    }

}
