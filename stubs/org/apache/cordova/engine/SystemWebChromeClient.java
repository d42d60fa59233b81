// Small working replacement for Apache Cordova's engine.SystemWebChromeClient: the WebChromeClient of
// a SystemWebView (the WebView's default dialogs and console).
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

public class SystemWebChromeClient extends WebChromeClient {
    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
