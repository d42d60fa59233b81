/*
 * Shows an HTML card in a web view that stays hidden until its page has loaded and then fades in.
 * The constructor sets up the base web view for the given URI, builds a lifecycle delegate and
 * registers a visibility blocker on it. onPageFinished starts a 300 ms alpha fade, and the start
 * of that fade removes the same blocker. Adding and removing must therefore pass the same object.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.view.View;

import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;
import com.albevio.dexter.android.walsworth.webview.IDpsWebViewSetting;

import javax.inject.Inject;

public class HtmlCardWebView extends DpsAbstractWebView
{
    /**
     * Identity token for the visibility blocker: the add and remove calls must pass this exact
     * instance, so it is one final object per card.
     */
    final private Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    
    public HtmlCardWebView(CollectionContext collectionContext, DynamicContentContext dccForContent, Uri eleventhUri)
    {
        super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, dccForContent, "HTMLCard", false);

        if (eleventhUri == null)
            throw new IllegalArgumentException("Uri is null");

        _uri = eleventhUri;

        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        
        // The injected factory is dereferenced here, so it must already be set when this line
        // runs; if it were still null the constructor would throw NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);
        postConstructInitialize();
        
        // keep the card hidden until its page has finished loading
        _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

        View webView = _dpsCordovaWebView.getView();
        
        // dccForContent and its dynamic content must be non-null; the content title becomes the
        // view's accessibility description.
        webView.setContentDescription(dccForContent.getDynamicContent().getTitle());        
        
        // pivot at the top-left corner
        webView.setPivotX(0);
        webView.setPivotY(0);
        // Color value 0 is fully transparent, so the page shows over whatever is behind the view.
        webView.setBackgroundColor(0);        
    }

    @Override
    public void onPageFinished()
    {
        super.onPageFinished();
        
        View webView = _dpsCordovaWebView.getView();
        
        // Fades the view's alpha from 0 (invisible) to 1 (opaque).
        ObjectAnimator anim = ObjectAnimator.ofFloat(webView, View.ALPHA, 0f, 1f);
        anim.setDuration(300);
        anim.addListener( new AnimatorListenerAdapter() {
            // Removing the blocker when the fade starts, not when it ends, lets the card become
            // visible while its alpha is still rising from 0.
            @Override
            public void onAnimationStart(Animator animation)
            {
                // unblock this html card from view.
                HtmlCardWebView.this.getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        anim.start();
    }
    
    
    
}
