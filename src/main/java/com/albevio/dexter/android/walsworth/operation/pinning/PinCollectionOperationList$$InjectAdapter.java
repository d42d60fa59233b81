/*
 * Fills the four injected fields of PinCollectionOperationList for a Dagger object graph. attach
 * requests the operation factory, pin helper, pin manager and database helper bindings by string
 * key, plus the OperationList members binding. getDependencies reports all five for linking.
 * injectMembers copies each binding's current value into the target, then runs the superclass
 * injection. attach must come first, since every binding field is null until it runs.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for {@link PinCollectionOperationList}.
 */
public final class PinCollectionOperationList$$InjectAdapter
    extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinUtils> _pinUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DatabaseUtils> _databaseUtils;

  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields into an
    // existing instance; false marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    // This "members/" request resolves OperationList's own field injector. The trailing false and
    // true are Dagger's mustHaveInjections and library flags.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed as a members-injection dependency, because this adapter never
    // constructs a PinCollectionOperationList.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // Superclass fields are injected last, after the four subclass fields are assigned.
    supertype.injectMembers(object);
  }

}
