/*
 * Dagger static injection that fills SignalingArrayList's static _signalFactory. attach looks up
 * the SignalFactory binding from the linker, and inject then stores that binding's instance.
 * attach must run before inject, because inject dereferences the binding field.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding that only injects static members.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
private Binding<SignalFactory> _signalFactory;


public SignalingArrayList$$StaticInjection() {
}

@Override
public void attach(Linker linker) {
_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", SignalingArrayList.class, getClass().getClassLoader());
}

@Override
public void inject() {
SignalingArrayList._signalFactory = _signalFactory.get();
}
}
