package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<DpsAbstractWebView> implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the annotated member fields.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

    public DpsAbstractWebView$$InjectAdapter() {
        // Null provide key and no singleton: this binding only injects fields, since an abstract
        // class cannot be constructed.
        super(null, "members/com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    /**
     * Used internally to link bindings/providers together at run time.
     *
     * @param linker This linker is used to resolve requested bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified class names. DpsAbstractWebView is named as the class that
        // requires each binding.
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    }

    /**
     * Append this binding's dependencies.
     *
     * @param getBindings Direct dependencies for creating an instance; none are added here.
     * @param injectMembersBindings Receives this binding's member injection dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only member-injection dependencies are added. getBindings stays empty because no
        // constructor is injected.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_dpsCordovaWebViewFactory);
    }

    /**
     * Injects a user class' member fields.
     *
     * @param object The object instance to perform injection on.
     */
    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // attach must have run first. Each call overwrites the fields, and the protected fields
        // are reachable because this adapter is in the same package.
        object._signalFactory = _signalFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
    }
}
