/*
 * Fills DynamicBannerSharedResource's static PersistenceManager, which its getDao needs. attach
 * resolves the binding through the Linker, and inject then stores the binding's value, so attach
 * must run first.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        this._persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", DynamicBannerSharedResource.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        DynamicBannerSharedResource._persistenceManager = this._persistenceManager.get();
    }

}
