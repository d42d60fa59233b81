/*
 * Dagger binding that builds the singleton DpsCordovaWebViewFactory. attach looks up the
 * BackgroundExecutor and ExtensibilityUtils bindings by key, get constructs the factory with the
 * executor, and then injects the extensibility field. attach must run before get or injectMembers,
 * since both read the bindings it stores.
 */
package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.utils.ExtensibilityUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

    public DpsCordovaWebViewFactory$$InjectAdapter() {
        // The arguments are the provide key, the members key, the singleton flag set to true to
        // match the factory's @Singleton, and the class that requires the binding.
        super("com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory", "members/com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        this.executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
        this.extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor goes to the constructor, while ExtensibilityUtils is set as a field, which
        // is why they land in different dependency sets.
        getBindings.add(this.executorBinding);
        injectMembersBindings.add(this.extensibilityUtilsBinding);
    }

    @Override
    public DpsCordovaWebViewFactory get() {
        // Construction comes before field injection, so _extensibilityUtils is still null while
        // the factory's constructor runs.
        DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(this.executorBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsCordovaWebViewFactory object) {
        object._extensibilityUtils = this.extensibilityUtilsBinding.get();
    }
}
