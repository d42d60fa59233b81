/*
 * Lets the dependency graph create and fill a ProofingService. attach looks up the bindings for
 * the service's two injected fields, and getDependencies reports them. get or injectMembers then
 * copies their values into the service's fields. attach must run before injectMembers, since the
 * field bindings are null until then.
 */
package com.albevio.dexter.android.walsworth.proofing;

import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProofingService$$InjectAdapter extends Binding<ProofingService>
    implements MembersInjector<ProofingService>, Provider<ProofingService>
{

    private Binding<BackgroundExecutor> _executor;
    private Binding<DeviceUtils> _deviceUtils;

    public ProofingService$$InjectAdapter()
    {
        // The false flag marks the binding as not singleton, so each get call builds a new
        // service.
        super("com.albevio.dexter.android.walsworth.proofing.ProofingService",
            "members/com.albevio.dexter.android.walsworth.proofing.ProofingService",
            false,
            ProofingService.class);
    }

    @Override
    public void attach(final Linker linker)
    {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        // Both are members bindings only. getBindings stays empty because the service is built
        // with its no-argument constructor.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_deviceUtils);
    }

    @Override
    public ProofingService get()
    {
        ProofingService result = new ProofingService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final ProofingService object)
    {
        object._executor = _executor.get();
        object._deviceUtils = _deviceUtils.get();
    }

}
