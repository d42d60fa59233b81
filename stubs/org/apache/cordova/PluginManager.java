// Small working replacement for Apache Cordova's PluginManager: keeps the web view's plug-ins (from
// res/xml/config.xml) and hands each JavaScript exec call to the named plug-in's execute(...).
//
// The JavaScript side (the contract www/cordova.js follows):
// - Calls to native: the page calls the bridge object that engine.SystemWebViewEngine adds to the
//   web view under the name "_cordovaNative" (PluginManager.BRIDGE_NAME):
//       _cordovaNative.exec(service, action, callbackId, argsJson)
//   service is the <feature name> of config.xml (e.g. "CQMUser"), argsJson is JSON.stringify of the
//   arguments array. It returns nothing; the result comes back later, as below.
// - Results to the page: the web view evaluates in the page
//       cordova.callbackFromNative(callbackId, isSuccess, status, [message], keepCallback);
//   isSuccess is true for status OK (1) and NO_RESULT (0); status is the PluginResult.Status
//   ordinal (0 NO_RESULT, 1 OK, 2 CLASS_NOT_FOUND_EXCEPTION, 3 ILLEGAL_ACCESS_EXCEPTION,
//   4 INSTANTIATION_EXCEPTION, 5 MALFORMED_URL_EXCEPTION, 6 IO_EXCEPTION, 7 INVALID_ACTION,
//   8 JSON_EXCEPTION, 9 ERROR); message is a JSON value (object, array, string, number or boolean);
//   keepCallback true means more results will come for the same callbackId. A NO_RESULT that keeps
//   the callback is not sent at all.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONException;

import java.util.Collection;
import java.util.LinkedHashMap;

public class PluginManager {
    private static final String TAG = "PluginManager";

    /** Name of the JavaScript bridge object in the page. */
    public static final String BRIDGE_NAME = "_cordovaNative";
    /** The JavaScript function that receives plug-in results. */
    public static final String RESULT_FUNCTION = "cordova.callbackFromNative";

    private final LinkedHashMap<String, CordovaPlugin> pluginMap = new LinkedHashMap<String, CordovaPlugin>();
    private final LinkedHashMap<String, PluginEntry> entryMap = new LinkedHashMap<String, PluginEntry>();

    private final CordovaInterface ctx;
    private final CordovaWebView app;

    public PluginManager(CordovaWebView cordovaWebView, CordovaInterface cordova, Collection<PluginEntry> pluginEntries) {
        this.ctx = cordova;
        this.app = cordovaWebView;
        for (PluginEntry entry : pluginEntries) {
            addService(entry);
        }
    }

    /** Makes the plug-ins marked onload (the others are made on their first call). */
    public void init() {
        for (PluginEntry entry : entryMap.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    public void addService(PluginEntry entry) {
        synchronized (pluginMap) {
            entryMap.put(entry.service, entry);
        }
    }

    /**
     * Returns the plug-in for a service, making and initializing it on first use, or null if the
     * service is not in config.xml or its class cannot be made.
     */
    public CordovaPlugin getPlugin(String service) {
        synchronized (pluginMap) {
            CordovaPlugin plugin = pluginMap.get(service);
            if (plugin == null) {
                PluginEntry entry = entryMap.get(service);
                if (entry == null) {
                    return null;
                }
                plugin = instantiatePlugin(entry.pluginClass);
                if (plugin == null) {
                    return null;
                }
                plugin.privateInitialize(service, ctx, app, app.getPreferences());
                pluginMap.put(service, plugin);
            }
            return plugin;
        }
    }

    /**
     * Runs a call from the page: the named plug-in's execute(action, args, callbackContext) on the
     * calling thread. An unknown service, an action the plug-in does not handle, bad arguments and
     * a thrown exception are reported to the page's callback as errors.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            Log.d(TAG, "exec() call to unknown plugin: " + service);
            app.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION), callbackId);
            return;
        }
        CallbackContext callbackContext = new CallbackContext(callbackId, app);
        try {
            boolean wasValidAction = plugin.execute(action, rawArgs, callbackContext);
            if (!wasValidAction) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception from plugin " + service, e);
            callbackContext.error(e.getMessage());
        }
    }

    /** Tells each plug-in made so far that its web view is going away. */
    public void onDestroy() {
        CordovaPlugin[] plugins;
        synchronized (pluginMap) {
            plugins = pluginMap.values().toArray(new CordovaPlugin[0]);
        }
        for (CordovaPlugin plugin : plugins) {
            plugin.onDestroy();
        }
    }

    private CordovaPlugin instantiatePlugin(String className) {
        try {
            Class<?> c = className == null ? null : Class.forName(className);
            if (c != null && CordovaPlugin.class.isAssignableFrom(c)) {
                return (CordovaPlugin) c.newInstance();
            }
            Log.e(TAG, "Not a CordovaPlugin class: " + className);
        } catch (Exception e) {
            Log.e(TAG, "Error adding plugin " + className + ".", e);
        }
        return null;
    }
}
