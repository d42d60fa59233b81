/*
 * Singleton factory for in-app browser clients: each call builds a new InAppBrowserClient from the
 * given dynamic content and its map of shared resources.
 */
package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {
    @Inject
    public WebViewClientFactory() {}
    
    public InAppBrowserClient createInAppBrowserClient(DynamicContent dynamicContent, Map<String, SharedResource> sharedResources){
        return new InAppBrowserClient(dynamicContent, sharedResources);
    }
}
