/*
 * Supplies the SignalFactory dependency to AbstractContentViewModel objects for Dagger: attach
 * resolves the binding through the linker, getDependencies reports it, and injectMembers copies
 * its current value into the target's field. Attach has to run before injectMembers, because the
 * binding field stays null until then.
 */
package com.albevio.dexter.android.walsworth.collectionview.model;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.model.AbstractContentViewModel", false, com.albevio.dexter.android.walsworth.collectionview.model.AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key string is the fully qualified SignalFactory type name, and the view model class is
    // given as the requester.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", com.albevio.dexter.android.walsworth.collectionview.model.AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    // Each injection calls get() again, so what each object receives depends on how the
    // SignalFactory binding is scoped.
    object._signalFactory = _signalFactory.get();
  }
}
