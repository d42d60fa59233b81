package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.model.ContentElement;

/**
 * Per-web-view settings, plus the collection and content contexts the web view belongs to, and the
 * kind of web view.
 */
public interface IDpsWebViewSetting
{
    /**
     * Get the webview Id
     * @return string representing id
     */
    String getWebViewId();
    
    /**
     * Scales the content to fit the width of the view when possible
     * @return boolean
     */
     boolean scaleContentToFit();
    
    /**
     * Does the webview support touch events
     * @return boolean
     */
     boolean userInteractionEnabled();
    
    /**
     * Does the webview use a transparent background
     * @return boolean
     */
     boolean useTransparentBackground();
    
    /**
     * @return associated content element
     */
    ContentElement getContentElement();
    
    /**
     * Get the parent collection context
     */
    CollectionContext getCollectionContext();
    
    /**
     * Get the parent content context
     */
    DynamicContentContext getContentContext();
    
    /**
     * Get the WebViewType enum
     */
    WebViewType getWebViewType();
    
    /**
     * @return a boolean if Migration is complete
     */
    boolean isMigrated();
    
    /**
     * Types of web views
     */
    public static enum WebViewType
    {
        ARTICLE,
    
        OVERLAY,
    
        CARD,
    
        DIALOG;
    }
}
