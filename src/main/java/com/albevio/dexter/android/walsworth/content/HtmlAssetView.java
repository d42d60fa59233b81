/*
 * Web view that shows one HTML asset, injected with a lifecycle-delegate factory, thread utilities
 * and chrome customization. The constructor wires up the lifecycle delegate. Unless a named anchor
 * is given, it restores the saved scroll position. Scrolling stores an unscaled offset in the
 * collection element. scrollToLastSavedPosition reads that offset back, multiplies it by the saved
 * scale and scrolls there. A saved percentage is first turned into pixels against the page's
 * scrollHeight. Touch rejection is decided once per gesture, on its down event.
 */
package com.albevio.dexter.android.walsworth.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ArticleScrollPosition;
import com.albevio.dexter.android.walsworth.model.ScrollPosition;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;
import com.albevio.dexter.android.walsworth.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Scroll positions are stored divided by the scale factor and restored multiplied by it. With a
 * scale of 1.5, a scroll to y=300 is saved as 200 and later restored to 300.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {

  /**
   * Kept so the lifecycle delegate can be created for this content type.
   */
  private final LoadPriority.ContentType _contentType;

  @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
  @Inject ThreadUtils _threadUtils;
  @Inject ChromeCustomization _chromeCustomization;

  /**
   * Set on each ACTION_DOWN and returned unchanged for the remaining events of that gesture.
   */
  private boolean _forceRejectGesture = false;

  public HtmlAssetView(CollectionContext collectionContext,
                       DynamicContentContext context,
                       Uri assetUri,
                       LoadPriority.ContentType contentType,
                       String namedAnchor,
                       SignalFactory signalFactory,
                       boolean isCloverleafMigrated) {
    super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, context, "HTMLArticle", isCloverleafMigrated);

    // The check runs only after the superclass constructor, so a null uri is rejected after the
    // base view has already been built.
    if (assetUri == null) {
      throw new IllegalArgumentException("Uri is null");
    }

    _contentType = contentType;

    _namedAnchor.set(namedAnchor);
    _uri = assetUri;
    _scaleContentToFit = true;
    _useTransparentBackground = false;
    _userInteractionEnabled = true;
    // The injected factory and thread utilities must already be non-null at this point, since they
    // are read before postConstructInitialize.
    _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory,
        _threadUtils);

    // Runs after uri, flags and lifecycle delegate are set, so it sees the final configuration.
    postConstructInitialize();

    getView().setContentDescription(_contentContext.getDynamicContent().getTitle());

    // Only load at last saved position if we don't have a named anchor.
    if (_namedAnchor.get() == null) {
      // A named anchor takes precedence over any saved position.
      scrollToLastSavedPosition();
    }
  }

  @SuppressLint("NewApi")
  public void navToNamedAnchor(final String namedAnchor) {

    // Enforced up front because loadUrl and reloadContent act on the WebView.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must be called on main/ui thread");
    }

    // The anchor is inserted between quotes as is; an anchor of intro yields
    // window.location.hash="intro";.
    final String javascript = "window.location.hash=\"" + namedAnchor + "\";";
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
      // Before KitKat the hash is set by running script in the loaded page, without a reload.
      loadUrl("javascript:" + javascript);
    } else {
      // From KitKat on, the anchor is stored and the content reloaded, so the page opens at the
      // anchor.
      _namedAnchor.set(namedAnchor);
      reloadContent();
    }
  }

  //****** Scroll API

  @Override
  public void onScrollChanged(int newX, int newY, int oldX, int oldY) {

    // Calls with no actual movement are ignored, so unchanged positions are not saved again.
    if (newX == oldX && newY == oldY) {
      return;
    }

    // Positions are saved only once loading has been requested and the context and web view exist.
    if (_hasLoadRequested && _contentContext != null && _dpsCordovaWebView != null) {
      // Converts the on-screen offset to unscaled units; newY 300 at scale 1.5 gives 200.
      float yOffset = newY / getWebViewClient().getScaleFactor();

      // Stores the initial scale factor alongside the offset, not the current one.
      ScrollPosition scrollPosition = new ArticleScrollPosition((int)yOffset, getWebViewClient().getInitialScaleFactor());
      _contentContext.getCollectionElement().setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
      DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", newY, scrollPosition);
    }
  }

  @Override
  public boolean rejectOnTouchEvent(MotionEvent ev) {

    // When the drawer is hidden, edge swipes are never rejected.
    boolean isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // we force rejection of the gesture if in the open margin unless the drawer is disabled.
      _forceRejectGesture = (!isDrawerDisabled && ev.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD);
    }

    return _forceRejectGesture;
  }

  public void scrollToLastSavedPosition() {

    // The cast requires the collection element's saved position to be an ArticleScrollPosition or
    // null; with null nothing is scrolled.
    final ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
    if (scrollPosition != null) {
      if (scrollPosition.isPercentage()) {

        final WebView webView = (WebView)getView();
        // Resolve the percentage against the JS scrollHeight property:
        webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String jsonValue) {

            DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", jsonValue, _contentContext.getDynamicContent().getName());

            // The script result must be a plain integer string for parseInt to succeed.
            Integer contentHeight = Integer.parseInt(jsonValue);
            // With a height of zero or less, the position stays a percentage and no scroll
            // happens.
            if (contentHeight > 0) {

              double ratio = scrollPosition.getFractionOffset() / 100.0D;
              // A fraction of 25 on a 4000-pixel page gives ratio 0.25 and offset 1000.
              int offset = (int)Math.round(contentHeight * ratio);
              ArticleScrollPosition updatedScrollPosition = new ArticleScrollPosition(offset, getWebViewClient().getScaleFactor());

              // The pixel position replaces the percentage in the collection element, so later
              // restores take the pixel branch. The recursive call depends on the new position no
              // longer reporting a percentage; otherwise it would evaluate the script again.
              _contentContext.getCollectionElement().setScrollPosition(updatedScrollPosition, new NavigationController.ScrollDescriptor(HtmlAssetView.this, false), false);
              // Recurse into method now that we have an offset instead of a percentage:
              scrollToLastSavedPosition();
            }
          }
        });

      } else {
        int pixelOffset = scrollPosition.getPixelOffset();
        float scaleFactor  = scrollPosition.getScaleFactor();
        // A missing scale, stored as NaN, is treated as 1 so the offset is used unchanged.
        if (Float.isNaN(scaleFactor)) {
          scaleFactor = 1.0f;
        }

        // adjust offset by scaleFactor
        pixelOffset = (int) (pixelOffset * scaleFactor);
        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", pixelOffset, scaleFactor, scrollPosition.getPixelOffset());
        // Only the vertical offset is restored; horizontal scroll is always reset to 0.
        scrollTo(0, pixelOffset);
      }
    }
  }
}
