/*
 * Dagger binding that provides SignalFactory through its no-argument constructor. It is registered
 * under both the provide key and the members key, with the singleton flag set to true.
 */
package com.albevio.dexter.android.walsworth.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

public SignalFactory$$InjectAdapter() {
super("com.albevio.dexter.android.walsworth.signal.SignalFactory", "members/com.albevio.dexter.android.walsworth.signal.SignalFactory", true, SignalFactory.class);
}



@Override
public SignalFactory get() {
SignalFactory result = new SignalFactory();
return result;
}

}
