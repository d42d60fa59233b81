/*
 * Dagger static injection for PreflightPublication: attach resolves the SignalFactory binding, and
 * inject stores its instance in the class's static field.
 */
package com.albevio.dexter.android.walsworth.model.preflight;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PreflightPublication$$StaticInjection extends StaticInjection {

    // Binding
    private Binding<SignalFactory> _signalFactory;

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());    }

    @Override
    public void inject() {
        // This must be set before any PreflightPublication is constructed or deserialized, since
        // init creates the logo signal through this field.
        PreflightPublication._signalFactory = _signalFactory.get();
    }
}
