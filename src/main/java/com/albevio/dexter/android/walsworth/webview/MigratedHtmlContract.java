/*
 * Contract for migrated content that never lets the page take over navigation:
 * isViewerNavigationEnabled always returns true.
 */
package com.albevio.dexter.android.walsworth.webview;

public class MigratedHtmlContract implements IHtmlContract{
    
    private final DpsSystemWebView _webView;
    
    public MigratedHtmlContract(DpsSystemWebView dpsAbstractWebView) {
        _webView = dpsAbstractWebView;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        return true;
    }
    
}
