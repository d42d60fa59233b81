/*
 * Fills the two injected fields of PinCollectionDynamicBannersOperationList for a Dagger object
 * graph. attach looks up each dependency's binding by its string key. getDependencies reports
 * those bindings so the graph can link them. injectMembers copies their current values into the
 * target, then hands the target to the OperationList members binding. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for {@link PinCollectionDynamicBannersOperationList}.
 */
public final class PinCollectionDynamicBannersOperationList$$InjectAdapter
    extends Binding<PinCollectionDynamicBannersOperationList> implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // The null provide key and the "members/" key register this binding for field injection only,
    // and the false flag marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    // The "members/" key asks for OperationList's own field injector, so the superclass's injected
    // fields are filled as well. The trailing false and true are Dagger's mustHaveInjections and
    // library flags.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set and none into the get set. This adapter
    // only fills fields and never constructs the object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The superclass's injected fields are filled after this class's two fields.
    supertype.injectMembers(object);
  }

}
