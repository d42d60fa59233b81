/*
 * Fills the static PersistenceManager field on CardTemplate. attach() must resolve the binding
 * before inject() runs, and inject() must run before CardTemplate.getDao() is first called.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static Injector for CardTemplate 
 */
public final class CardTemplate$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	  @Override public void attach(Linker linker) {
	    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
	  }

	  @Override public void inject() {
	    CardTemplate._persistenceManager = _persistenceManager.get();
	  }
	}
