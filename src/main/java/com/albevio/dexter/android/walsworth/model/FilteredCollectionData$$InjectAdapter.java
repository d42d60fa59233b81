/*
 * Dagger binding for FilteredCollectionData. attach resolves the SignalFactory and
 * BackgroundExecutor bindings from the linker by key. get builds an instance with the
 * package-private no-arg constructor and then fills both fields through injectMembers.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements MembersInjector<FilteredCollectionData>, Provider<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public FilteredCollectionData$$InjectAdapter() {
    // Passes the provide key, the members-injection key, the not-singleton flag and the class, so
    // every get call returns a new instance.
    super("com.albevio.dexter.android.walsworth.model.FilteredCollectionData", "members/com.albevio.dexter.android.walsworth.model.FilteredCollectionData", NOT_SINGLETON, FilteredCollectionData.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are listed only as members-injection bindings because the constructor
    // takes no arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public FilteredCollectionData get() {
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FilteredCollectionData object) {
    // Writes the package-private fields directly, which is why this class sits in the same
    // package.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
