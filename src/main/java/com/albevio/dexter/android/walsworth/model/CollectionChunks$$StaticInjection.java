/*
 * Sets the static SignalFactory field of CollectionChunks: attach resolves the binding and inject
 * assigns it. Every CollectionChunks instance calls this factory in its field initializers, so
 * inject must run before the first one is constructed.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionChunks$$StaticInjection extends StaticInjection {

	private Binding<SignalFactory> _signalFactory;

	@Override
	public void attach(Linker linker) {

		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.signal.SignalFactory",

				CollectionChunks.class, getClass().getClassLoader());

	}

	@Override
	public void inject() {

		CollectionChunks._signalFactory = _signalFactory.get();

	}

}
