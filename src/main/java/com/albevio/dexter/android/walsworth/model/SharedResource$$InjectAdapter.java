package com.albevio.dexter.android.walsworth.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.albevio.dexter.android.walsworth.model.SharedResource} for use by the Dagger framework
 * to perform dependency injection for that type.
 **/
public final class SharedResource$$InjectAdapter extends Binding<com.albevio.dexter.android.walsworth.model.SharedResource>
    implements MembersInjector<com.albevio.dexter.android.walsworth.model.SharedResource>, Provider<com.albevio.dexter.android.walsworth.model.SharedResource> {
    private Binding<Entity> supertype;

    public SharedResource$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.model.SharedResource", "members/com.albevio.dexter.android.walsworth.model.SharedResource", false, com.albevio.dexter.android.walsworth.model.SharedResource.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        supertype = (Binding<Entity>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.Entity", com.albevio.dexter.android.walsworth.model.SharedResource.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance of our SharedResource.
     */
    @Override
    public com.albevio.dexter.android.walsworth.model.SharedResource get() {
        // The no-argument constructor leaves _localStorageId, _root and _tempRoot null. Only the
        // descriptor constructor assigns them.
        com.albevio.dexter.android.walsworth.model.SharedResource result = new com.albevio.dexter.android.walsworth.model.SharedResource();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code javax.inject.Inject} annotated fields
     * in our SharedResource.
     */
    @Override
    public void injectMembers(com.albevio.dexter.android.walsworth.model.SharedResource object) {
        // Instance injection is fully delegated to Entity's members binding.
        supertype.injectMembers(object);
    }
}
