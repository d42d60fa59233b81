/*
 * Declares the engine-side counterparts of the DpsCordovaWebView additions, so a web view can hand
 * content loading, lifecycle, layout, scroll listeners and client access to its engine. The
 * factory supplies a DpsSystemWebViewEngine as that engine.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {

    boolean loadContent(String url);
    void unloadContent();
    void preLoadContent();
    DpsSystemWebViewClient getWebViewClient();
    void onResume();
    void onPause();
    void setLayoutParams(ViewGroup.LayoutParams layoutParams);
    void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);
    void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

}
