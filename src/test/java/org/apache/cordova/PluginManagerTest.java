/*
 * Builds a Cordova web view on a Robolectric activity with a single plugin entry, Echo. It then
 * fetches the bridge object that the engine registered on the WebView under
 * PluginManager.BRIDGE_NAME, so tests can call exec as page script would. Each result is checked
 * as the last JavaScript string evaluated on the shadow WebView, compared literally. A third test
 * parses the app's config.xml and compares the service-to-class map it yields with the expected
 * one.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.apache.cordova.engine.SystemExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A plain Application is used, so the test runs without the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginManagerTest {

    public static class EchoPlugin extends CordovaPlugin {
        @Override
        public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
            if ("echo".equals(action)) {
                callbackContext.success(args.getJSONObject(0));
                return true;
            }
            return false;
        }
    }

    private Activity _activity;
    private SystemWebView _webView;
    private SystemExposedJsApi _bridge;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle to resumed before the web view is
        // attached to it.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _webView = new SystemWebView(_activity);
        CordovaWebViewImpl cordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(_webView, new CordovaPreferences()));
        cordovaWebView.init(new CordovaInterfaceImpl(_activity, Executors.newSingleThreadExecutor()),
                Collections.singletonList(new PluginEntry("Echo", EchoPlugin.class.getName(), false)), new CordovaPreferences());
        // The engine registers the bridge on the WebView during init, so it can only be fetched
        // after init.
        _bridge = (SystemExposedJsApi) shadowOf(_webView).getJavascriptInterface(PluginManager.BRIDGE_NAME);
    }

    @Test
    public void execCallsThePluginAndSendsItsResultToThePage() {
        // Arguments go in as a JSON array string, and "Echo1" is the callback id the reply is
        // addressed to.
        _bridge.exec("Echo", "echo", "Echo1", "[{\"a\":1}]");

        // The fields are: callback id, success flag, status 1 (OK), the message wrapped in an
        // array, and keepCallback false.
        assertEquals("cordova.callbackFromNative(\"Echo1\", true, 1, [{\"a\":1}], false);",
                shadowOf(_webView).getLastEvaluatedJavascript());
    }

    @Test
    public void unknownActionAndUnknownServiceAreErrors() {
        _bridge.exec("Echo", "shout", "Echo2", "[]");
        assertEquals("cordova.callbackFromNative(\"Echo2\", false, 7, [\"Invalid action\"], false);",
                shadowOf(_webView).getLastEvaluatedJavascript());

        _bridge.exec("Nobody", "echo", "Nobody3", "[]");
        // A service with no plugin entry gives status 2 "Class not found" rather than an
        // exception.
        assertEquals("cordova.callbackFromNative(\"Nobody3\", false, 2, [\"Class not found\"], false);",
                shadowOf(_webView).getLastEvaluatedJavascript());
    }

    @Test
    public void configXmlNamesTheAppPlugins() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the config.xml resource of the app the test runs in, not the single Echo entry
        // given to init.
        parser.parse(_activity);

        // A later entry with the same service name would replace an earlier one. Map equality
        // ignores order, so only the pairs are compared.
        Map<String, String> services = new LinkedHashMap<>();
        for (PluginEntry entry : parser.getPluginEntries()) {
            services.put(entry.service, entry.pluginClass);
        }
        String base = "com.albevio.dexter.android.walsworth.extensibility.";
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("CQMContext", base + "context.CQMContext");
        expected.put("CQMEntitlement", base + "entitlement.CQMEntitlement");
        expected.put("CQMUser", base + "user.CQMUser");
        expected.put("CQMApplication", base + "application.CQMApplication");
        expected.put("CQMDevice", base + "device.CQMDevice");
        assertEquals(expected, services);
    }
}
