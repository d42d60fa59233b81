/*
 * Fills the static `_signalFactory` and `_persistenceManager` fields of SharedResource for Dagger.
 * attach asks the Linker for one binding per dependency type, and inject calls get() on each
 * binding and stores the result in the matching static field. inject reads the fields that attach
 * sets, so attach must run first. The static fields must also be filled before any SharedResource
 * instance is built.
 */
package com.albevio.dexter.android.walsworth.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} of {@link com.albevio.dexter.android.walsworth.model.SharedResource} 
 * dependencies for Dagger.
 **/
public final class SharedResource$$StaticInjection extends StaticInjection {
  
    /**
     * Set in attach. inject supplies SharedResource's static field of the same name from it.
     */
    private Binding<com.albevio.dexter.android.walsworth.signal.SignalFactory> _signalFactory;
    private Binding<com.albevio.dexter.android.walsworth.persistence.PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        
        // The binding is keyed by the fully qualified type name. Passing SharedResource.class as
        // the requester lets the Linker report which class asked for the binding.
        _signalFactory = (Binding<com.albevio.dexter.android.walsworth.signal.SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", com.albevio.dexter.android.walsworth.model.SharedResource.class, getClass().getClassLoader());
        
        _persistenceManager = (Binding<com.albevio.dexter.android.walsworth.persistence.PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", com.albevio.dexter.android.walsworth.model.SharedResource.class, getClass().getClassLoader());
        
    }

    @Override
    public void inject() {
        // Each get() call fetches the instance from the linked binding, so the target type's own
        // binding decides whether it is shared or new.
        com.albevio.dexter.android.walsworth.model.SharedResource._signalFactory = _signalFactory.get();
        com.albevio.dexter.android.walsworth.model.SharedResource._persistenceManager = _persistenceManager.get();
    }
}
