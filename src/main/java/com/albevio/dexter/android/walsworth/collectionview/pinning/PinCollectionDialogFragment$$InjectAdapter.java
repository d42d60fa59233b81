/*
 * Dagger binding that creates PinCollectionDialogFragment instances and fills their three injected
 * fields. attach looks up one binding per dependency by type name. getDependencies reports them as
 * member bindings only. get or injectMembers copies each resolved value into the fragment. attach
 * has to run first, since the binding fields are null until it does.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A  binding to help with dependency injection using Dagger.
 * 
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
  
  private Binding<PinManager> _pinManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  
  public PinCollectionDialogFragment$$InjectAdapter() {
    // Keys for providing and for member injection; false marks the binding as not a singleton, so
    // each get builds a new fragment.
    super("com.albevio.dexter.android.walsworth.collectionview.pinning.PinCollectionDialogFragment", "members/com.albevio.dexter.android.walsworth.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left empty because construction needs no arguments.
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public PinCollectionDialogFragment get() {
    PinCollectionDialogFragment result = new PinCollectionDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PinCollectionDialogFragment object) {
    // Direct writes to package-private fields tie this adapter to the fragment's package.
    object._pinManager = _pinManager.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
