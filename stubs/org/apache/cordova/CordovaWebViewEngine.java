// Small working replacement for Apache Cordova's CordovaWebViewEngine: the view that actually
// shows the page (engine.SystemWebViewEngine over an android WebView).
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {
    /** Called by CordovaWebViewImpl.init: attaches the engine to its Cordova view and plug-ins. */
    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    CordovaWebView getCordovaWebView();

    View getView();

    void loadUrl(String url, boolean clearNavigationStack);

    /** Runs the script in the page; must be called on the main thread. */
    void evaluateJavascript(String js);

    void destroy();
}
