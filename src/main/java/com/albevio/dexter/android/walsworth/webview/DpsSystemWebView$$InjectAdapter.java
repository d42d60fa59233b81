/*
 * Injects dependencies into an existing DpsSystemWebView, for Dagger 1. attach looks up one
 * binding per injected field through the Linker, plus a members binding for the SystemWebView
 * superclass. getDependencies reports these bindings to the graph. injectMembers then fills each
 * field from its binding and passes the object on to the superclass binding. attach must run
 * before injectMembers, since every binding field stays null until then.
 */
package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * A binding representing a members-inject injector for {@link DpsSystemWebView
 * } instances.
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements
		MembersInjector<DpsSystemWebView> {
	/**
	 * Holds the provider for the view's same-named field; null until attach runs.
	 */
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<DpsGestureDetector> _centralGestureDetector;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<WebViewUtils> _webViewUtils;

	/**
	 * Members injector for SystemWebView, so fields declared on the superclass are injected as
	 * well.
	 */
	private Binding<SystemWebView> supertype;

	/**
	 * Creates a binding representing a members-inject injector for {@link DpsSystemWebView} instances.
	 */
	public DpsSystemWebView$$InjectAdapter() {
		// The first argument is a null provide key, so this binding only injects members of
		// instances created elsewhere. The false argument marks it as not a singleton.
		super(null, "members/com.albevio.dexter.android.walsworth.webview.DpsSystemWebView", false,
				DpsSystemWebView.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the dependency's fully qualified class name. DpsSystemWebView is given as
		// the class that requires it, and this adapter's class loader is used to find its adapter.
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory",
				DpsSystemWebView.class, this.getClass().getClassLoader());
		_centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, this.getClass()
						.getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor",
				DpsSystemWebView.class, this.getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils",
				DpsSystemWebView.class, this.getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils",
				DpsSystemWebView.class, this.getClass().getClassLoader());
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.web.WebViewUtils",
				DpsSystemWebView.class, this.getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", DpsSystemWebView.class, this.getClass()
						.getClassLoader());
		// The "members/" prefix asks for a field injector rather than an instance provider. Unlike
		// the field lookups above, this call also passes the flags false and true.
		supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView",
				DpsSystemWebView.class, this.getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding is added to the members-injection set and none to getBindings, because
		// this adapter never provides instances.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_centralGestureDetector);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(DpsSystemWebView object) {
		// get() asks each binding for its instance, so whether the view gets a shared or a new
		// object depends on that binding's scope.
		object._signalFactory = _signalFactory.get();
		object._centralGestureDetector = _centralGestureDetector.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._networkUtils = _networkUtils.get();
		object._threadUtils = _threadUtils.get();
		object._webViewUtils = _webViewUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		// Runs after the subclass fields are set, so the superclass fields are injected last.
		supertype.injectMembers(object);
	}

}
