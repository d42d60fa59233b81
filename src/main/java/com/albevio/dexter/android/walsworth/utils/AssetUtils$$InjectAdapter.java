/*
 * Dagger binding that creates AssetUtils through its constructor, passing the Context it looks up
 * from the linker. attach must run before get, because get reads the context binding that attach
 * stores.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AssetUtils}.
 */
public final class AssetUtils$$InjectAdapter
    extends Binding<AssetUtils>
    implements Provider<AssetUtils>
{
    private Binding<Context> context;

    public AssetUtils$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.utils.AssetUtils", "members/com.albevio.dexter.android.walsworth.utils.AssetUtils", true, AssetUtils.class);
    }

    @Override public void attach(Linker linker) {
        // Requests the binding under the Context class name and records AssetUtils as the class
        // that needs it.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Context is a constructor argument, so it goes into getBindings; nothing is injected into
        // fields.
        getBindings.add(context);
    }

    @Override public AssetUtils get() {
        AssetUtils result = new AssetUtils(context.get());
        return result;
    }

}
