/*
 * Dagger members-injection binding for SharedResourcesDownloadOperationList. attach requests
 * bindings for the four injected services and for the superclass OperationList's members.
 * getDependencies lists all five as members-injection dependencies, and injectMembers copies each
 * service into its field, then hands the instance to the superclass binding. The list is never
 * built by Dagger; it is constructed elsewhere and only its fields are filled here.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for this class. For use by generated code.
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter
    extends Binding<SharedResourcesDownloadOperationList>
    implements MembersInjector<SharedResourcesDownloadOperationList>
{
    /**
     * Each service binding stays null until attach runs, so injectMembers needs attach to have
     * been called first.
     */
    private Binding<OperationFactory> _operationFactory;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<NetworkUtils> _networkUtils;
    /**
     * Binding that injects the fields declared by OperationList.
     */
    private Binding<OperationList> supertype;

    public SharedResourcesDownloadOperationList$$InjectAdapter()
    {
        // Null provide key: the binding only injects fields of existing instances and is not a
        // singleton.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.download.SharedResourcesDownloadOperationList", false,
                SharedResourcesDownloadOperationList.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each lookup passes the injected class as the requester and this adapter's class loader
        // to resolve the key.
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory",
                SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>)
                linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class,
                        getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>)
                linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class,
                        getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)
                linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", SharedResourcesDownloadOperationList.class,
                        getClass().getClassLoader());
        // The trailing flags allow the OperationList binding to resolve even if the superclass
        // declares no injectable members.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationList", SharedResourcesDownloadOperationList.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All five are members-injection dependencies because they fill fields, not constructor
        // arguments.
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SharedResourcesDownloadOperationList object)
    {
        // Each get() returns the instance the linked binding supplies for that service.
        object._operationFactory = _operationFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._networkUtils = _networkUtils.get();
        // The superclass fields are injected last, after the four subclass fields.
        supertype.injectMembers(object);
    }
}
