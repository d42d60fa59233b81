// Small working replacement for Apache Cordova's CordovaWebViewImpl: ties an engine (the android
// WebView) to the plug-ins read from res/xml/config.xml and sends plug-in results to the page.
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {
    protected final CordovaWebViewEngine engine;
    private CordovaInterface cordova;
    private PluginManager pluginManager;
    private CordovaPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CordovaWebViewImpl(CordovaWebViewEngine cordovaWebViewEngine) {
        this.engine = cordovaWebViewEngine;
    }

    @Override
    public boolean isInitialized() {
        return cordova != null;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        if (this.cordova != null) {
            throw new IllegalStateException();
        }
        this.cordova = cordova;
        this.preferences = preferences;
        pluginManager = new PluginManager(this, cordova, pluginEntries);
        engine.init(this, cordova, pluginManager);
        pluginManager.init();
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CordovaPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url, true);
    }

    /**
     * Evaluates PluginManager.RESULT_FUNCTION(callbackId, isSuccess, status, [message], keepCallback)
     * in the page, on the main thread. A NO_RESULT that keeps the callback is not sent.
     */
    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        if (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal() && result.getKeepCallback()) {
            return;
        }
        // Cordova hands results to its native-to-JavaScript message queue, while this stub builds
        // and evaluates one callbackFromNative call for each result.
        final String js = PluginManager.RESULT_FUNCTION + "(" + JSONObject.quote(callbackId) + ", " + result.isSuccess()
                + ", " + result.getStatus() + ", [" + result.getMessage() + "], " + result.getKeepCallback() + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            engine.evaluateJavascript(js);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    engine.evaluateJavascript(js);
                }
            });
        }
    }

    @Override
    public void handleDestroy() {
        // Unlike Cordova, which returns early before init and loads about:blank before destroying
        // the engine, this stub always destroys the engine.
        if (pluginManager != null) {
            pluginManager.onDestroy();
        }
        engine.destroy();
    }
}
