package com.albevio.dexter.android.walsworth.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

    /**
     * Empty constructor so the injector can create the singleton.
     */
    @Inject
    public WebViewUtils() {
    }

    /**
     * Applies the viewer configuration to a webview: DOM storage, database and JavaScript are enabled,
     * and web contents debugging is turned on for debuggable builds.
     * @param webView The webview to configure.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webView) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // Reads the debuggable flag from the installed application's info.
        boolean isDebuggable = (MainApplication.getApplication().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // This is a static setting, so it applies to every WebView in the process, not only this
        // one.
        WebView.setWebContentsDebuggingEnabled(isDebuggable);

    }

}
