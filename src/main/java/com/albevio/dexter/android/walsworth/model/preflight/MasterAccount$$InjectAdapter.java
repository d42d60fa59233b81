/*
 * Dagger binding that creates MasterAccount objects and fills their injected executor field.
 * attach must run first: it asks the linker for the BackgroundExecutor binding, getDependencies
 * reports that binding as a members-injection dependency, and get builds an instance with the
 * no-argument constructor before handing it to injectMembers.
 */
package com.albevio.dexter.android.walsworth.model.preflight;

import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount>
    implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  private Binding<BackgroundExecutor> _executor;

  public MasterAccount$$InjectAdapter() {
    // The two strings are the provide key and the members key; false marks the binding as not a
    // singleton, so each get call builds a new MasterAccount.
    super("com.albevio.dexter.android.walsworth.model.preflight.MasterAccount", "members/com.albevio.dexter.android.walsworth.model.preflight.MasterAccount", false, MasterAccount.class);
  }

  /*
   * Initialize the dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  /*
   * Add our dependencies to `injectMembersBindings`.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }
  
  /*
   * Return a fully-injected instance of our class.
   */
  @Override
  public MasterAccount get() {
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }
  
  /*
   * Inject the annotated field members of the given instance.
   */
  @Override
  public void injectMembers(MasterAccount object) {
    object._executor = _executor.get();
  }
}
