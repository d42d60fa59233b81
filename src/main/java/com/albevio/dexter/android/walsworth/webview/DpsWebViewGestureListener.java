/*
 * Gesture listener for a DPS web view. It decides from the view's current state whether a press is
 * claimed. On a confirmed single tap of a web overlay, it loads the overlay's content and records
 * a URL click. Each callback reads the wrapped view's getView(), visibility and interaction flag
 * at call time rather than caching them. Scroll deltas pass through unchanged.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.view.MotionEvent;
import android.view.View;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.articlemodel.WebviewOverlay;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.overlays.web.WebOverlayView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener
{
    /**
     * Wrapped web view queried by every callback; a null getView() makes both onDown and
     * onSingleTapConfirmed return false.
     */
    private final DpsAbstractWebView _dpsWebView;
    
    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView)
    {
        _dpsWebView = dpsWebView;
    }
    
    @Override
    public boolean onDown(MotionEvent e)
    {
        if (_dpsWebView.getView() == null)
        {
            return false;
        }
        
        // A view that exists but is hidden still claims the press, whatever its interaction
        // setting.
        if (_dpsWebView.getVisibility() != View.VISIBLE)
        {
            return true;
        }
        
        // For a visible view the result is simply isUserInteractionEnabled().
        if (_dpsWebView.isUserInteractionEnabled())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        if (_dpsWebView.getView() == null || _dpsWebView.getVisibility() == View.VISIBLE)
        {
            return false;
        }
        else
        {
            // If the user single-taps on an overlay, load the content
            if (!_dpsWebView.loadContent() || !(_dpsWebView instanceof WebOverlayView)) {
                // Reached when loadContent() returns false or the view is not a WebOverlayView;
                // the tap is still consumed but nothing is tracked.
                return true;
            }
    
            final WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
            // Only http and file overlay URIs produce a click record, tagged as opened in the web
            // viewer; other schemes get no tracking call.
            if (UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)) {
                ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(webOverlay.uri.toString(),
                        AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
            }
            return true;
        }
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        // Logs the requested delta and permits all of it by returning it as is.
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        return scrollDelta;
    }
}
