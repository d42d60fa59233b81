/*
 * Dagger provider binding for VersionedEntityMimeTypes. The class has no injected fields, so get
 * only calls the constructor. The binding is marked IS_SINGLETON, which lets the graph reuse one
 * instance.
 */
package com.albevio.dexter.android.walsworth.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter
        extends Binding<VersionedEntityMimeTypes>
        implements Provider<VersionedEntityMimeTypes> {

    public VersionedEntityMimeTypes$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes", "members/com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes", IS_SINGLETON, VersionedEntityMimeTypes.class);
    }


    /**
     * Returns a new instance of {@code VersionedEntityMimeTypes}.
     */
    @Override
    public VersionedEntityMimeTypes get() {
        VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
        return result;
    }

}
