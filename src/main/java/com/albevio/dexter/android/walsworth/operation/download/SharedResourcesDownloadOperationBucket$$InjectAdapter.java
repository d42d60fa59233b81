/*
 * Dagger members-injection binding for SharedResourcesDownloadOperationBucket. attach looks up the
 * OperationFactory binding and the members binding of the superclass OperationBucket.
 * getDependencies reports both as members-injection dependencies. injectMembers sets the factory
 * field, then lets the superclass binding fill inherited fields.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for this class. For use by generated code.
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter
    extends Binding<SharedResourcesDownloadOperationBucket>
    implements MembersInjector<SharedResourcesDownloadOperationBucket>
{
    /**
     * Stays null until attach runs, so injectMembers needs attach to have been called first.
     */
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationBucket> supertype;

    public SharedResourcesDownloadOperationBucket$$InjectAdapter()
    {
        // No provide key is given, so this binding only injects fields of existing instances; the
        // false marks it as not a singleton.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.download.SharedResourcesDownloadOperationBucket", false,
                SharedResourcesDownloadOperationBucket.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory",
                SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
        // The trailing flags allow the superclass binding to resolve even if OperationBucket has
        // no injectable members of its own.
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both are listed as members-injection dependencies, since they fill fields rather than
        // constructor arguments.
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SharedResourcesDownloadOperationBucket object)
    {
        // The subclass field is set before the superclass members are injected.
        object._operationFactory = _operationFactory.get();
        supertype.injectMembers(object);
    }
}
