/*
 * Dagger static injection for PreflightModel's static SignalFactory field. attach resolves the
 * binding and inject writes it into the class-level field. That shared field must be set before
 * any PreflightModel is constructed, because the constructor calls createSignal on it.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PreflightModel$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
