/*
 * Adapts Cordova's SystemWebViewEngine to DpsCordovaWebViewEngine by forwarding content loading,
 * pause/resume, layout, scroll-listener and client requests to the DpsSystemWebView it was built
 * with. Apart from construction, the engine holds no state of its own beyond that view.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * This is the web view engine embedded into {@link DpsSystemWebView}.
 * 
 * For more details, refer to {@link org.apache.cordova.engine.SystemWebViewEngine}
 *
 */
public class DpsSystemWebViewEngine extends SystemWebViewEngine implements
		DpsCordovaWebViewEngine {

	private final DpsSystemWebView _dpsSystemWebView;
	
	public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences) {
		super(webView, preferences);
		// These two PERFORMANCE logs bracket initEngine to time engine setup.
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
		// Runs before _dpsSystemWebView is assigned below, so any call back into this engine's
		// forwarding methods during initEngine would find the field still null.
		webView.initEngine(this);
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
		_dpsSystemWebView = webView;
	}
	
	@Override
	public void preLoadContent() {
		_dpsSystemWebView.preLoadContent();
	}
	
	@Override
	public boolean loadContent(String url) {
		return _dpsSystemWebView.loadContent(url);
	}
	
	@Override
	public void unloadContent() {
		_dpsSystemWebView.unloadContent();
	}

	@Override
	public void onResume() {
		_dpsSystemWebView.onResume();
	}

	@Override
	public void onPause() {
		_dpsSystemWebView.onPause();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		_dpsSystemWebView.setLayoutParams(layoutParams);
	}

	@Override
	public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
		_dpsSystemWebView.addScrollListener(scrollListener);
	}

	@Override
	public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
		_dpsSystemWebView.removeScrollListener(scrollListener);
	}

	@Override
	public DpsSystemWebViewClient getWebViewClient() {
		// Returns the client held by the view, typed as DpsSystemWebViewClient, not the
		// superclass's client.
		return _dpsSystemWebView.getWebViewClient();
	}
	
	public DpsSystemWebView getWebView() {
		return _dpsSystemWebView;
	}
}
