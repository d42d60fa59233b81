/*
 * Injects PinCollectionBrowsePageOperation's @Inject fields through Dagger, registered only under
 * its members/ key with a null provide key. attach resolves bindings for DpsSafeKeyGenerator and
 * PurgeManager and the members binding of FileListDownloadOperation, and getDependencies reports
 * all three as members-injection dependencies. injectMembers sets the two package-private fields
 * and then has the FileListDownloadOperation binding fill the inherited ones. attach must have run
 * before injectMembers, as the binding fields are null until then.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.glide.DpsSafeKeyGenerator;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation>
        implements MembersInjector<PinCollectionBrowsePageOperation> {
    private dagger.internal.Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
    private dagger.internal.Binding<PurgeManager> _purgeManager;
    private dagger.internal.Binding<FileListDownloadOperation> supertype;

    public PinCollectionBrowsePageOperation$$InjectAdapter() {
        super(null,
                "members/com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionBrowsePageOperation", false,
                PinCollectionBrowsePageOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified type names, and the operation class is given as the requester.
        _safeKeyGenerator = (dagger.internal.Binding<DpsSafeKeyGenerator>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.glide.DpsSafeKeyGenerator",
                PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
        _purgeManager = (dagger.internal.Binding<PurgeManager>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.operation.purge.PurgeManager",
                PinCollectionBrowsePageOperation.class, getClass().getClassLoader());

        // This is the super-type of this type, which is injected so that
        // injection of
        // inherited {@code InjectMembers}-able fields happens in the correct
        // order.
        supertype = (dagger.internal.Binding<FileListDownloadOperation>) linker
                .requestBinding(
                        "members/com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation",
                        PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings is left untouched: the adapter never constructs the operation, which is
        // built through its ordinary constructor arguments.
        injectMembersBindings.add(_safeKeyGenerator);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PinCollectionBrowsePageOperation object) {
        // Each get() yields the graph's instance for that key; the supertype binding then injects
        // the fields declared higher up.
        object._safeKeyGenerator = _safeKeyGenerator.get();
        object._purgeManager = _purgeManager.get();
        supertype.injectMembers(object);
    }
}
