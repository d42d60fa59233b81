/*
 * Dagger static injection that fills SignalingHashMap's static _signalFactory. attach requests the
 * SignalFactory binding from the linker, and inject stores that binding's instance. attach must
 * therefore run before inject, which dereferences the binding field.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding that only injects static members.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
private Binding<SignalFactory> _signalFactory;


public SignalingHashMap$$StaticInjection() {
}

@Override
public void attach(Linker linker) {
_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
}

@Override
public void inject() {
SignalingHashMap._signalFactory = _signalFactory.get();
}
}
