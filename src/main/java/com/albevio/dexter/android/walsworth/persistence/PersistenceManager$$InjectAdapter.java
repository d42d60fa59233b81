/*
 * Dagger binding for PersistenceManager. attach looks up the bindings for ModelObjectCache and
 * ApplicationOpenHelper by key. getDependencies reports them as field-injection dependencies. get
 * builds the object with its no-argument constructor and then fills both fields through
 * injectMembers. attach has to run first, because get and injectMembers read the bindings it
 * stores.
 */
package com.albevio.dexter.android.walsworth.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<T>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting Properties annotated with {@ code @javax.inject.Inject}</li>
 * </ul>
 *
 * Notes:
 * This class is instantiated by reflection.
 * Do not modify this class.
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    // Passes the provide key, the members key, true as the singleton flag, and PersistenceManager
    // as the requiring class.
    super("com.albevio.dexter.android.walsworth.persistence.PersistenceManager", "members/com.albevio.dexter.android.walsworth.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.ModelObjectCache", PersistenceManager.class, getClass().getClassLoader());
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper", PersistenceManager.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set rather than getBindings, because they fill fields, not
    // constructor arguments.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  /** {@inheritDoc} */
  @Override
  public PersistenceManager get() {
    // Construction happens before injection, so PersistenceManager's constructor cannot see
    // _helper or _modelObjectCache.
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(PersistenceManager object) {
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
