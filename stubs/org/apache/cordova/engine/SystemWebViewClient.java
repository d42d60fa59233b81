// Small working replacement for Apache Cordova's engine.SystemWebViewClient: the WebViewClient of a
// SystemWebView. It lets the WebView load every URL and serve every request itself.
package org.apache.cordova.engine;

import android.webkit.WebViewClient;

public class SystemWebViewClient extends WebViewClient {
    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
