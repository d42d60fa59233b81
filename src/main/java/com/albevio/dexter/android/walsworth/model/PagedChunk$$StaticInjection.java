/*
 * Resolves the two static dependencies of PagedChunk through the linker in attach, then writes
 * them into its static fields in inject. attach must come before inject.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding representing static members that were marked
 * with {@link javax.inject.Inject}
 */
public final class PagedChunk$$StaticInjection extends StaticInjection 
{
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public PagedChunk$$StaticInjection() 
  {
  }

  @Override 
  public void attach(Linker linker) 
  {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() 
  {
    // This must run before any PagedChunk is constructed, because its signal field initializer
    // calls _signalFactory. getDao also relies on _persistenceManager being set.
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
