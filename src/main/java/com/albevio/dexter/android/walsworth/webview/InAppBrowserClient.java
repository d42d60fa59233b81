/*
 * WebViewClient for in-app pages that maps shared-resource URLs of dynamic content, hands mailto
 * and tel links to an external handler, and blocks URIs that UriUtils cannot resolve. Both URL
 * callbacks run the URL through SharedResourceUtils when the content element is DynamicContent.
 * shouldOverrideUrlLoading bases its decisions on the mapped URI. shouldInterceptRequest serves
 * the mapped local file as the response body. onPageStarted and onPageFinished share one
 * AtomicBoolean that gates the page's onAppear hook.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient
{
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject NetworkUtils _networkUtils;

    /**
     * Starts true so the first onPageFinished runs onAppear even without a preceding
     * onPageStarted.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
    private final ContentElement _contentElement;
    /**
     * Shared resource map passed to every URI conversion; this class only reads it.
     */
    private final Map<String, SharedResource> _sharedResources;
    
    public InAppBrowserClient(ContentElement contentElement, Map<String, SharedResource> sharedResources)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Uri uri = Uri.parse(url);
        if(_contentElement instanceof DynamicContent)
        {
            uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)_contentElement, _sharedResources, Uri.parse(url));
        }
         
        // The prefix test uses the raw url and is case-sensitive, while the handler receives the
        // possibly converted uri.
        if(url.startsWith("mailto") || url.startsWith("tel"))
        {
            ExternalIntentHandler handler = new ExternalIntentHandler();
            handler.handleUri(uri);
            // Returning true stops the WebView from loading the link itself.
            return true;
        }

        // Unresolvable URIs return true, so the WebView does not load them; resolvable ones return
        // false and load in place.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) 
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            return true;
        }
        else 
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            return false;
        }
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse resourceResponse = null;
        InputStream is = null;
        
        if(_contentElement instanceof DynamicContent)
        {
            Uri uri = Uri.parse(url);
            Uri sharedUri =  _sharedResourceUtils.convertSharedResourceUri((DynamicContent)_contentElement, _sharedResources, uri);

            // Reference comparison: a mapping is assumed only when the converter returns a
            // different Uri instance, so an unmapped URL must come back as the same object.
            if(sharedUri != uri)
            {
                String type = _sharedResourceUtils.getMimeType(sharedUri.toString());
                File f;
                try {
                    f = new File(sharedUri.getPath());
                    is = new FileInputStream(f);

                    if(is != null) {
                        // The open file stream becomes the response body, and the charset is
                        // always declared as UTF-8 whatever the file's type.
                        resourceResponse = new WebResourceResponse(type, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", sharedUri.toString());
                }
            } 
        }
        
        // null lets the WebView fetch the URL normally, which happens for non-dynamic content,
        // unmapped URLs and missing files.
        return resourceResponse;
    }

    /**
     * Calls the page's onAppear JS function once per page load.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // compareAndSet lets only the first of repeated onPageFinished calls run the script;
            // the script calls window.onAppear only if the page defines it.
            view.evaluateJavascript("(function() {\n    if (window.onAppear) { window.onAppear(); }\n})();", null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Re-arms the onAppear dispatch for the new load.
        _canDispatchOnAppear.set(true);
    }
}
