/*
 * Dagger member-injection binding for CollectionElementsDownloadOperationBucket. attach looks up
 * the OperationFactory binding and the OperationBucket members binding, and getDependencies
 * reports both as member dependencies. injectMembers sets the factory field and then delegates
 * inherited fields to the OperationBucket binding. attach must run before injectMembers, because
 * both bindings are null until then.
 */
package com.albevio.dexter.android.walsworth.operation.collection;

import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionElementsDownloadOperationBucket$$InjectAdapter
        extends Binding<CollectionElementsDownloadOperationBucket>
        implements MembersInjector<CollectionElementsDownloadOperationBucket> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationBucket> supertype;

    public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
        // A null provide key means this binding never constructs the bucket. Instances are created
        // with their collection arguments elsewhere and only have their fields filled here.
        super(null, "members/com.albevio.dexter.android.walsworth.operation.collection.CollectionElementsDownloadOperationBucket", NOT_SINGLETON, CollectionElementsDownloadOperationBucket.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionElementsDownloadOperationBucket object) {
        // The factory must be set before getItems runs, because every item's submitOperation calls
        // it.
        object._operationFactory = _operationFactory.get();
        supertype.injectMembers(object);
    }

}
