/*
 * Builds Cordova web views for a DpsWebViewContext. Each call creates a new DpsSystemWebView,
 * wraps it in a DpsSystemWebViewEngine and a DpsCordovaWebViewImpl, then initialises Cordova with
 * plugins and preferences. Plugins and config.xml preferences are loaded only when there is no
 * dynamic content element or extensibility is enabled for it; otherwise empty preferences and an
 * empty plugin list are used. _activeWebViews counts created views against released ones, and both
 * updates hold the _webViewPool lock.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.app.Activity;
import android.content.Context;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.utils.ExtensibilityUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

@Singleton
public class DpsCordovaWebViewFactory {
    @Inject
    ExtensibilityUtils _extensibilityUtils;
    /**
     * Incremented once per created view and decremented once per release, always while holding the
     * _webViewPool monitor.
     */
    private int _activeWebViews = 0;
    /**
     * Serves as the monitor that guards _activeWebViews in getWebView and releaseWebView.
     */
    private final Stack<DpsSystemWebView> _webViewPool;

    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor executor) {
        _webViewPool = new Stack<>();
    }

    public void prime(Context context) {
    }

    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext) {
        CordovaPreferences preferences = new CordovaPreferences();
        ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
        
        DynamicContentContext contentContext = dpsWebViewContext.getContentContext();
        // A null content context is treated like a missing element, which leads to the full
        // config.xml path below.
        ContentElement contentElement = contentContext == null ? null : contentContext.getDynamicContent();

        CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(dpsWebViewContext);

        // Example: a context with no content, or an element for which isExtensibilityEnabled
        // returns true, gets the config.xml plugins; an element with extensibility disabled keeps
        // the empty defaults created above.
        if (contentElement == null || _extensibilityUtils.isExtensibilityEnabled(contentElement)) {
            // Load plugins and preferences from config.xml
            Activity activity = dpsWebViewContext.getDpsActivity();
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(activity);
            preferences = parser.getPreferences();
            // The intent extras and the applicationId entry are added only after parsing, so they
            // sit alongside the parsed config.xml preferences.
            preferences.setPreferencesBundle(activity.getIntent().getExtras());
            preferences.set("applicationId", MainApplication.getAppContext().getPackageName());
            pluginEntries = parser.getPluginEntries();
        }

        DpsSystemWebViewEngine cordovaWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
        DpsCordovaWebView cordovaWebView = new DpsCordovaWebViewImpl(cordovaWebViewEngine);

        // A freshly built view is expected to reach init here; the check only skips init if the
        // view already reports itself initialised.
        if (!cordovaWebView.isInitialized()) {
            cordovaWebView.init(cordovaInterface, pluginEntries, preferences);
        }

        // onCordovaInit takes the plugin manager that init created, so it must come after init.
        cordovaInterface.onCordovaInit(cordovaWebView.getPluginManager());
        return cordovaWebView;
    }

    public void releaseWebView(DpsCordovaWebView dpsCordovaWebView) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
            DpsSystemWebViewEngine engine = (DpsSystemWebViewEngine) dpsCordovaWebView.getEngine();
            engine.getWebView();
            // The counter changes under the same lock that getWebView holds when it increments it.
            _activeWebViews--;
        }
    }

    /**
     * A new view is created on each call, and its DpsWebViewContext is set after construction.
     */
    private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
            DpsSystemWebView systemWebView = createWebView(dpsWebViewContext.getDpsActivity());
            systemWebView.setContext(dpsWebViewContext);
            return systemWebView;
        }
    }

    /**
     * Called only from getWebView while it holds the _webViewPool lock, which keeps this increment
     * consistent with the decrement in releaseWebView.
     */
    private DpsSystemWebView createWebView(Context context) {
        _activeWebViews++;
        return new DpsSystemWebView(context);
    }

}
