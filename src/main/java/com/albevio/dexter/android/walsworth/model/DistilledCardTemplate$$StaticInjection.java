/*
 * Fills DistilledCardTemplate's static signal factory. attach() looks up the SignalFactory binding
 * through the linker, and inject() later copies the provided instance into the static field, so
 * attach must run before inject.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
