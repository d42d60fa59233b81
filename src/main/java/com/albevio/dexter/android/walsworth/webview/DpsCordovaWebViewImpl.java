/*
 * Adapts the Cordova web view to DpsCordovaWebView by forwarding each added method, unchanged, to
 * the engine it was built with. The same engine object goes to CordovaWebViewImpl and into a typed
 * field, so standard Cordova calls and the added calls reach one engine.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {

    /**
     * A typed reference to the engine the superclass also holds, kept so the added methods can
     * call engine-specific operations without a cast.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine engine) {
        super(engine);
        _dpsCordovaWebViewEngine = engine;
    }

    @Override
    public void preLoadContent() {
        _dpsCordovaWebViewEngine.preLoadContent();
    }

    @Override
    public boolean loadContent(String loadUrl) {
        // The engine's boolean result is returned unchanged.
        return _dpsCordovaWebViewEngine.loadContent(loadUrl);
    }

    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause() {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        _dpsCordovaWebViewEngine.setLayoutParams(layoutParams);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // Exposes the engine's client so callers can reach it through the web view.
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
