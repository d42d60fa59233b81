// Small working replacement for Apache Cordova's engine.SystemExposedJsApi: the JavaScript bridge
// object ("_cordovaNative", see PluginManager for the contract) through which the page calls
// plug-ins.
package org.apache.cordova.engine;

import android.webkit.JavascriptInterface;

import org.apache.cordova.PluginManager;

public class SystemExposedJsApi {
    private final PluginManager pluginManager;

    SystemExposedJsApi(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** _cordovaNative.exec(service, action, callbackId, JSON.stringify(args)) */
    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String argsJson) {
        pluginManager.exec(service, action, callbackId, argsJson);
    }
}
