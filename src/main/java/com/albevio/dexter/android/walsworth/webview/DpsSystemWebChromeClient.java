/*
 * Cordova chrome client that sends WebView console output and JavaScript alerts to DpsLog. Console
 * messages are logged at a level matched to their severity and reported as handled. Alerts are
 * logged and, while _jsAlertsEnabled is false, confirmed at once so that no dialog appears.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient {

    /**
     * Starts false and is not changed in this class, so alerts are confirmed automatically unless
     * other code changes it.
     */
    private boolean _jsAlertsEnabled = false;

    public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String mask = "%s\n    at %s:%s"; // Log format

        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, mask, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, mask, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, mask, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            // Support: ConsoleMessage.MessageLevel.TIP, ConsoleMessage.MessageLevel.DEBUG
            DpsLog.d(DpsLogCategory.WEBVIEW, mask, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }

        return true; // Do not log at WebView's JavaScript Console
    }

    // Grab all alerts and log them
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        if (!_jsAlertsEnabled) {
            // confirm() lets the script go on as if the user had dismissed the alert, and
            // returning true tells the WebView the alert was handled.
            result.confirm();
            return true;
        }

        // Returning false leaves the alert to the WebView's default handling.
        return false;
    }
}
