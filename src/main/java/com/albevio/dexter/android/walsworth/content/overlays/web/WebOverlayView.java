/*
 * Shows one web overlay of an article inside the DpsAbstractWebView it extends, created with the
 * OVERLAY web view type. The constructor copies the uri and display switches from the
 * WebviewOverlay definition, builds an OverlayTracker and a lifecycle delegate through the
 * injected factory, then calls postConstructInitialize() and sets up the embedded view. Afterwards
 * setScalingFactor magnifies the embedded view's content relative to the anchor scale while
 * keeping its on-screen size fixed.
 */
package com.albevio.dexter.android.walsworth.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.albevio.dexter.android.walsworth.analytics.OverlayTracker;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.WebviewOverlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.IScalableContent;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;
import com.albevio.dexter.android.walsworth.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Implementation of <code>IOverlayView</code> to support web-based overlays.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView
{
    /**
     * Set by WebOverlayView$$InjectAdapter.injectMembers. The constructor reads it when it creates
     * the lifecycle delegate, so it must already hold a value by then.
     */
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;

    public WebOverlayView(final CollectionContext collectionContext,
                          final DynamicContentContext contentContext,
                          final WebviewOverlay overlay,
                          final SignalFactory signalFactory,
                          final ThreadUtils threadUtils)
    {
        // The overlay id and the article's migrated flag come from the same DynamicContentContext
        // that the tracker below also casts to Article. The dynamic content must be an Article, or
        // the cast throws ClassCastException.
        super(
            IDpsWebViewSetting.WebViewType.OVERLAY,
            collectionContext,
            contentContext,
            overlay.id,
            ((Article)contentContext.getDynamicContent()).isMigrated());

        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, (Article)contentContext.getDynamicContent(), collectionContext.getCollectionElement());

        // These inherited fields are assigned before postConstructInitialize() runs, so their
        // values are in place when it does.
        _uri = _overlay.uri;

        // copy relevant basic configurations from the overlay definition
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        _lifecycleDelegate =
            _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
                this,
                overlay.autoStart,
                overlay.autoStartDelay,
                _collectionContext,
                _backgroundExecutor,
                signalFactory,
                threadUtils);

        postConstructInitialize();

        // If the overlay defines a content description for automation
        // then we set it here.
        if (_overlay.contentDescriptionForAutomation != null) {
            _dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // A top-left pivot makes the setScaleX/setScaleY calls in setScalingFactor grow the view
        // rightward and downward from its top-left corner, not around its centre.
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);
    }

    public WebviewOverlay getArticleOverlay()
    {
        return _overlay;
    }

    @Override
    public void unloadContent()
    {
        super.unloadContent();
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewIsInMotion)
    {
        // Viewport awareness is not supported.
    }

    /**
     * Layout width and height are captured on the first setScalingFactor call that finds positive
     * values. Zero or negative values, such as MATCH_PARENT or WRAP_CONTENT, are read again on
     * each later call and are not rescaled.
     */
    private int _origHeight;
    private int _origWidth;
    private float _localScalingFactor;
    @Override
    public void setScalingFactor(float anchorContextScale, float chunkButtonModelScale, Rect nonOffsetViewport, boolean isDpl2) {
        float prevScaleFactor = _localScalingFactor;
        // Ratio of the chunk button model scale to the anchor context scale; for example, 1.5 /
        // 0.75 gives 2.0. The field starts at 0, so the first call with a non-zero ratio always
        // applies.
        _localScalingFactor = chunkButtonModelScale / anchorContextScale;

        if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
            View pdfView = _dpsCordovaWebView.getView();
            pdfView.setScaleX(_localScalingFactor);
            pdfView.setScaleY(_localScalingFactor);

            if(pdfView.getLayoutParams() != null) {
                if(_origHeight < 1) {
                    _origHeight = pdfView.getLayoutParams().height;
                }
                if(_origWidth < 1) {
                    _origWidth = pdfView.getLayoutParams().width;
                }
                if(_origHeight > 0) {
                    // Dividing the layout size by the factor, while the view is scaled up by the
                    // same factor, keeps the drawn size unchanged. For example, a 400 px wide view
                    // at factor 2.0 gets a 200 px layout width and is drawn 400 px wide, so its
                    // web content appears twice as large.
                    pdfView.getLayoutParams().height = Math.round((float)_origHeight/_localScalingFactor);
                }
                if(_origWidth > 0) {
                    pdfView.getLayoutParams().width = Math.round((float)_origWidth/_localScalingFactor);
                }
            }
        }
    }

    public OverlayTracker getTracker() {
        return this._tracker;
    }
}
