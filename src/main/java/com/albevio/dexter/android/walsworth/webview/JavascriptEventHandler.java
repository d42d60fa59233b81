/*
 * Receiver for gesture events and scroll queries that DpsWebViewJavascriptInterface forwards from
 * page JavaScript.
 */
package com.albevio.dexter.android.walsworth.webview;

public interface JavascriptEventHandler
{
    void onJSEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean status);

    boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY);
}
