/*
 * Injects PinCollectionArticlesOperation's @Inject fields through Dagger; the binding is
 * registered only under its members/ key with a null provide key, so it fills fields of an
 * existing instance rather than constructing one. attach resolves bindings for PurgeManager,
 * ExceptionUtils and PinUtils plus the members binding of Operation, and getDependencies reports
 * those four to the graph. injectMembers copies each resolved instance into the operation's
 * package-private fields and then lets the Operation binding inject the inherited ones. attach has
 * to run before injectMembers, because the binding fields stay null until it does.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation>
        implements MembersInjector<PinCollectionArticlesOperation> {
    private dagger.internal.Binding<PurgeManager> _purgeManager;
    private dagger.internal.Binding<ExceptionUtils> _exceptionUtils;
    private dagger.internal.Binding<PinUtils> _pinUtils;
    private dagger.internal.Binding<Operation> supertype;

    public PinCollectionArticlesOperation$$InjectAdapter() {
        super(null,
                "members/com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionArticlesOperation", false,
                PinCollectionArticlesOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the type's fully qualified name, with the operation class given as the
        // requester.
        _purgeManager = (dagger.internal.Binding<PurgeManager>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.operation.purge.PurgeManager",
                PinCollectionArticlesOperation.class, getClass().getClassLoader());
        _exceptionUtils = (dagger.internal.Binding<ExceptionUtils>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.utils.ExceptionUtils",
                PinCollectionArticlesOperation.class, getClass().getClassLoader());
        _pinUtils = (dagger.internal.Binding<PinUtils>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils",
                PinCollectionArticlesOperation.class, getClass().getClassLoader());

        // This is the super-type of this type, which is injected so that
        // injection of
        // inherited {@code InjectMembers}-able fields happens in the correct
        // order.
        supertype = (dagger.internal.Binding<Operation>) linker.requestBinding(
                "members/com.albevio.dexter.android.walsworth.operation.Operation",
                PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are members-injection dependencies and getBindings is left untouched, since
        // this adapter never provides instances.
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_pinUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PinCollectionArticlesOperation object) {
        // get() on each binding returns what the graph resolved for that key; direct assignment
        // works because these fields are package-private in the same package.
        object._purgeManager = _purgeManager.get();
        object._exceptionUtils = _exceptionUtils.get();
        object._pinUtils = _pinUtils.get();
        supertype.injectMembers(object);
    }
}
