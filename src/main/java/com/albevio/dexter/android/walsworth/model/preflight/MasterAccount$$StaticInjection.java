/*
 * Dagger static injection for MasterAccount: attach looks up the PersistenceManager binding, and
 * inject then stores its instance in the class's static field.
 */
package com.albevio.dexter.android.walsworth.model.preflight;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MasterAccount$$StaticInjection extends StaticInjection {

    // Binding
    private Binding<PersistenceManager> _persistenceManager;

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());    }

    @Override
    public void inject() {
        // This must run before MasterAccount.getDao is first called, because getDao creates its
        // DAO through this field.
        MasterAccount._persistenceManager = _persistenceManager.get();
    }
}
