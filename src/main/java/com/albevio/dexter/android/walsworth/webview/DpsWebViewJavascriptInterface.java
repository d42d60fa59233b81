/*
 * Bridge object exposed to page JavaScript that routes link opens and gesture events from a web
 * view into native code. openInNewWindow chooses a route by URI scheme. navto and goto URIs go to
 * the collection's NavigationController on the UI thread, and http and file URIs go to its
 * handleUri. Any other scheme goes to the external intent handler along with this overlay's id.
 * jsEvent and api15CanScroll forward to the JavascriptEventHandler given at construction.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.parser.OverlayType;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface
{
    private final DynamicContentContext _contentContext;
    private final CollectionContext _collectionContext;

    /**
     * Passed with OverlayType.WEBVIEW to handleUriWithAnalytics for URIs that are not opened
     * in-app.
     */
    private String _webOverlayId;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private JavascriptEventHandler _handler;

    @Inject ThreadUtils _threadUtils;
    
    public DpsWebViewJavascriptInterface(CollectionContext collectionContext, DynamicContentContext contentContext,
            JavascriptEventHandler handler, String webOverlayId) 
    {
        // Fills the @Inject fields from the application graph; they stay null until this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        if(handler == null) throw new IllegalArgumentException("Handler cannot be null.");
        
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }
    
    @JavascriptInterface
    public void openInNewWindow(final String href)
    {
        // Null or empty hrefs are ignored without logging.
        if (!Strings.isNullOrEmpty(href))
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);

            final Uri uri = Uri.parse(href);
            final NavigationController navController = _collectionContext.getNavigationController();

            if ("navto".equalsIgnoreCase(uri.getScheme()))
            {
                // JavaScript interface methods run on a WebView background thread, so navigation
                // is posted to the UI thread; uri and navController are final so the Runnable can
                // capture them.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleGoToUri(uri);    
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri))
            {
                // Navigate to an http or file uri
                navController.handleUri(_contentContext, uri, true);
            } else {
                // A false result means no activity accepted the URI, and it is only logged.
                if (_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW) == false)
                {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s",href);
                }
            }
        }
    }
    
    @JavascriptInterface
    public void jsEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean status)
    {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s", eventType, scrollX, scrollY, deltaX, deltaY, status);
        // Every argument passes to the handler unchanged, on the calling bridge thread.
        _handler.onJSEvent(eventType, scrollX, scrollY, deltaX, deltaY, status);
    }

    
    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int deltaX, int deltaY) {
        // The page's scroll query is answered synchronously with the handler's canScroll result.
        return _handler.canScroll(scrollX, scrollY, deltaX, deltaY);
    }
}
