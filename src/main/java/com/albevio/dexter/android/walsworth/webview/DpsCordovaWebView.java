/*
 * Extends the Cordova web view contract with content loading, pause and resume, layout parameters,
 * scroll listeners and client access. DpsCordovaWebViewImpl fulfils it by forwarding each of these
 * calls to its engine.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

public interface DpsCordovaWebView extends CordovaWebView {

    void preLoadContent();

    boolean loadContent(String loadUrl);

    void unloadContent();

    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    void onPause();

    void onResume();

    void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    DpsSystemWebViewClient getWebViewClient();

}
