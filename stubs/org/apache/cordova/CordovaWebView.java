// Small working replacement for Apache Cordova's CordovaWebView: the web view that plug-ins are
// attached to (see CordovaWebViewImpl).
package org.apache.cordova;

import android.view.View;

import java.util.List;

public interface CordovaWebView {
    boolean isInitialized();

    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    View getView();

    CordovaWebViewEngine getEngine();

    PluginManager getPluginManager();

    CordovaPreferences getPreferences();

    void loadUrl(String url);

    /** Sends a plug-in result to the page's callback (see PluginManager for the JavaScript side). */
    void sendPluginResult(PluginResult result, String callbackId);

    void handleDestroy();
}
