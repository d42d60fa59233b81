/*
 * Dagger binding that builds NetworkUtils through its constructor. attach must run first to
 * resolve the SignalFactory and Application bindings. getDependencies lists both as get-time
 * dependencies, and get passes their values to the constructor.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.Application;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates NetworkUtils instances.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
        implements Provider<NetworkUtils> {
    private Binding<SignalFactory> signalFactory;
    private Binding<Application> app;

    public NetworkUtils$$InjectAdapter()
    {
        // true marks the binding as a singleton, matching @Singleton on the class.
        super("com.albevio.dexter.android.walsworth.utils.NetworkUtils",
                "members/com.albevio.dexter.android.walsworth.utils.NetworkUtils", true, NetworkUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        signalFactory = (Binding<SignalFactory>) linker.requestBinding(
           "com.albevio.dexter.android.walsworth.signal.SignalFactory",
                NetworkUtils.class, getClass().getClassLoader());

        app = (Binding<Application>) linker.requestBinding(
                "android.app.Application", NetworkUtils.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both go in getBindings, not injectMembersBindings, because they are constructor
        // arguments and there are no injected fields.
        getBindings.add(signalFactory);
        getBindings.add(app);
    }

    @Override
    public NetworkUtils get()
    {
        NetworkUtils result = new NetworkUtils(signalFactory.get(),  app.get());
        return result;
    }
}
