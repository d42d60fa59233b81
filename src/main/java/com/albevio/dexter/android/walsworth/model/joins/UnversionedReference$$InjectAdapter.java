/*
 * Gives Dagger a way to build UnversionedReference objects and fill their three injected fields.
 * attach runs first and looks up bindings for the signal factory, background executor and
 * operation factory. getDependencies reports those bindings to the graph. get builds a new
 * instance and passes it to injectMembers, which copies each binding's value into the object's
 * package-visible fields. The binding fields stay null until attach has run, so injectMembers and
 * get need it to come first.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of com.albevio.dexter.android.walsworth.model.joins.UnversionedReference
 */
public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The first key names the provided type and the second the members-only type; false means not
    // a singleton, so each get returns a new object.
    super("com.albevio.dexter.android.walsworth.model.joins.UnversionedReference<T>", "members/com.albevio.dexter.android.walsworth.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set because they fill fields, not constructor arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public UnversionedReference get() {
    // The no-argument constructor is the one that marks the object as already persisted.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
