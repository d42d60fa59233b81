/*
 * Fills CollectionElement's static PersistenceManager, which getDao needs to build its DAO. attach
 * resolves the binding through the Linker, and inject then stores the binding's value in the
 * static field, so attach must come first.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static Injection Adapter for {@link CollectionElement}
 *
 */
public final class CollectionElement$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        this._persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        CollectionElement._persistenceManager = this._persistenceManager.get();
    }

}
