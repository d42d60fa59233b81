package com.albevio.dexter.android.walsworth.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.VisibilityOverrider;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.delegates.IHtmlLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Wraps a DpsCordovaWebView. A subclass must set _lifecycleDelegate and then call
 * postConstructInitialize. Most view calls check for a null web view, because releaseWebView
 * clears it.
 */
public abstract class DpsAbstractWebView implements HasOnDoubleTapListener,
                                                    HasOnGestureListener,
                                                    VisibilityOverrider,
                                                    IContent,
                                                    IDpsWebViewCallback,
                                                    IDpsWebViewSetting {

    /**
     * Direction of a scroll that reached the end of the scrollable area.
     */
    public enum Direction {
        NONE,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * A ScrollListener can be registered to be notified when the end of the current scrollable area has been reached.
     */
    public interface ScrollListener {
        /**
         * Called when the end of a scrollable area has been reached.
         * @param direction The direction of the scrolling.
         */
        void onScrollEnd(Direction direction);
    }

    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected ThreadUtils _threadUtils;
    @Inject
    protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

    protected final WebViewType _webViewType;
    protected final CollectionContext _collectionContext;
    protected final DynamicContentContext _contentContext;
    protected final String _id;
    protected final boolean _isMigrated;

    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Set by subclasses. Several methods dereference it without a null check.
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;
    /**
     * A pending anchor, used once by loadContent and then cleared.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<>(null);

    /**
     * State waiting to be applied. It is cleared after it has been restored once.
     */
    private Bundle _savedState = null;

    /**
     * True once a load has been started. It stops loadContent from starting another load.
     */
    protected boolean _hasLoadRequested = false;
    /**
     * Volatile so that hasLoadCompleted sees the value written by onPageFinished on any thread.
     */
    protected volatile boolean _hasLoadCompleted = false;
    /**
     * True means the next dispatchOnAppear will fire. Appear and disappear alternate, and repeated
     * calls of the same kind are ignored.
     */
    protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    protected DpsCordovaWebView _dpsCordovaWebView = null;

    /**
     * The following signal handlers resume / pause the web view with the fragment
     * and release it when the fragment is destroyed.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Resuming is skipped during a configuration change, matching the stop handler below.
            if (!_collectionContext.getActivity().isChangingConfigurations() &&  _dpsCordovaWebView != null) {
                _dpsCordovaWebView.onResume();
            }
        }
    };
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // When screen is rotated, don't need to pause / resume WebView.
            if (!_collectionContext.getActivity().isChangingConfigurations() &&  _dpsCordovaWebView != null) {
                _dpsCordovaWebView.onPause();
            }
        }
    };
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            releaseWebView();
        }
    };

    public DpsAbstractWebView(WebViewType webViewType, CollectionContext collectionContext, DynamicContentContext contentContext, String id, boolean isMigrated) {
        // Injection must come first, because postConstructInitialize uses the injected factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Logs null when there is no content context.
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", contentContext != null ? DpsLog.getName(contentContext.getDynamicContent()): null);

        _webViewType = webViewType;
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _id = id;
        _isMigrated = isMigrated;
    }

    /**
     * Releases the web view. Invoked when the fragment is destroyed.
     */
    public void releaseWebView() {
        if (_dpsCordovaWebView != null) {
            // The view is destroyed before it is returned to the factory. Clearing the field makes
            // a second call do nothing.
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView = null;
        }
    }

    /**
     * Adds a visibility blocker, so the content stays hidden until loadContent calls makeVisible.
     * _lifecycleDelegate must already be set.
     */
    protected void postConstructInitialize() {
        DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
        dpsWebViewContext.config(this, this, this, this, this);
        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);

        RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        _dpsCordovaWebView.setLayoutParams(wvlp);

        _localGestureListener = new DpsWebViewGestureListener(this);

        // Only the destroyed handler is registered here. The start and stop handlers are
        // registered in loadContent.
        _collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    /**
     * VisibilityOverrider - return true if this overrider intends to act in the active visibility state
     *
     * @return true if you care about active visibility
     */
    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * IContent - Measures the estimated memory usage of this instance given a LifecycleState.
     *
     * @param readyState The LifecycleState of the content for which to get the memory estimate
     * @return The memory estimate for the given LifecycleState.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState readyState) {
        // Placeholder, always returns 0.
        return 0;
    }

    /**
     * Gets the delegate for content lifecycle.
     *
     * @return The delegate of this instance.
     */
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Checks if user interaction is enabled for this content.
     *
     * @return true if the user interaction is enabled, otherwise false.
     */
    @Override
    public boolean userInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * HasOnDoubleTapListener - Gets the DoubleTapListener of this instance.
     *
     * @return The listener delegate for web viewer. Can be null.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    /**
     * Gets the OnGestureListener delegate for this instance. Can be null.
     *
     * @return The listener delegate for web viewer. Can be null.
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    /**
     * Reject the touch event on page level.
     *
     * @param event The MotionEvent being propagated.
     * @return True if the event is to be rejected; otherwise, false.
     */
    @Override
    public boolean rejectOnTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * IContent - Get the view associated with this content
     *
     * @return The view.
     */
    @Override
    public View getView() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView() : null;
    }

    /**
     * Set the layer type of the WebView.
     *
     * @param layerType Specifies the type of layer backing this view.
     * @return true, if the layerType has been accepted, otherwise false.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;

        // Only hardware and software layers are accepted. LAYER_TYPE_NONE, other values, or a
        // released view return false.
        if (_dpsCordovaWebView != null &&
                (layerType == View.LAYER_TYPE_HARDWARE || layerType == View.LAYER_TYPE_SOFTWARE)) {
            _dpsCordovaWebView.getView().setLayerType(layerType, null);
            result = true;
        }

        return result;
    }

    /**
     * The visibility of the web viewer.
     *
     * @return The Visibility value of the web viewer, or INVISIBLE if there is none.
     */
    public int getVisibility() {
        // Returns INVISIBLE after the web view has been released.
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
    }

    /**
     * Checks if web view's user interaction is enabled.
     */
    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * Returns the webview client, or null if there is no web view.
     */
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
    }

    /**
     * Called to notify that a view has become visible.
     */
    public void dispatchOnAppear() {
        // The flag is switched atomically, so concurrent or repeated calls dispatch at most once
        // until dispatchOnDisappear.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // The view is assumed to be a DpsSystemWebView.
            DpsSystemWebView webView = (DpsSystemWebView)getView();
            if (webView != null) {
                // A non-null view means the Cordova view exists, so the client lookup has a view
                // to query.
                getWebViewClient().dispatchOnAppear(webView);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnAppear()");
            }
        }
    }

    /**
     * Called to notify that a view is no longer visible on screen.
     */
    public void dispatchOnDisappear() {
        // Fires only after an appear, and switches the flag back for the next appear.
        if (_canDispatchOnAppear.compareAndSet(false, true)) {
            DpsSystemWebView webView = (DpsSystemWebView)getView();
            if (webView != null) {
                getWebViewClient().dispatchOnDisappear(webView);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnDisappear()");
            }
        }
    }

    /**
     * Load a URL into the webview.
     *
     * @param url The URL to load.
     */
    public void loadUrl(String url) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.loadUrl(url);
        }
    }

    /**
     * This function is for initializing of all content types. This is called by activities that are concerned with
     * content and it only makes sense when the view for this instance is visible and in the view hierarchy.
     *
     * @return True if a load has been requested, otherwise false.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

        boolean retVal = false;
        if (_dpsCordovaWebView != null) {
            // A repeated call does not load again. It only makes the content visible again.
            if (!_hasLoadRequested) {
                _dpsCordovaWebView.preLoadContent();

                // Saved state takes precedence over loading the URI.
                if (_savedState != null) {
                    _hasLoadRequested = true;
                    internalRestoreState();
                } else if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                    Uri.Builder uriBuilder = _uri.buildUpon();
                    // The anchor becomes the fragment. For example, index.html with anchor "sec2"
                    // loads index.html#sec2.
                    uriBuilder.encodedFragment(_namedAnchor.getAndSet(null));
                    String uri = uriBuilder.build().toString();
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
                    // The Cordova view reports whether the load was accepted.
                    _hasLoadRequested = _dpsCordovaWebView.loadContent(uri);
                }

                // Pause and resume follow the fragment only after a load has been attempted.
                // unloadContent removes these handlers.
                _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
                _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
            }

            // Runs even when nothing was loaded, as long as the view exists.
            makeVisible();
            retVal = _hasLoadRequested;
        }
        return retVal;
    }

    /**
     * This function is for reloading of all content types. This is called by activities that are concerned with content
     * and it only makes sense when the view for this instance is visible and in the view hierarchy.
     */
    public void reloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        // Clears the load flags first, so the following loadContent loads again.
        forceNextReload();
        loadContent();
    }

    /**
     * This function prepares this instance for the next reload
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        // Same reset as unloadContent, but the page stays loaded and the start/stop handlers stay
        // registered.
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;

        _canDispatchOnAppear.set(true);

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    /**
     * This function unloads the content in a cheap manner so that it can be easily reinitiated later.
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        if (_dpsCordovaWebView != null) {
            // The blocker hides the content again until the next loadContent.
            _lifecycleDelegate.addVisibilityBlocker(this);
            _dpsCordovaWebView.unloadContent();
        }

        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;

        _canDispatchOnAppear.set(true);

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // The destroyed handler stays registered, so releaseWebView still runs when the fragment
        // is destroyed.
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
    }

    /**
     * Add a scroll listener to this WebView object.
     *
     * @param listener The listener to be added.
     */
    public void addScrollListener(ScrollListener listener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.addScrollListener(listener);
        }
    }

    /**
     * Remove the specified scroll listener from this WebView object.
     *
     * @param listener The listener to be removed.
     */
    public void removeScrollListener(ScrollListener listener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.removeScrollListener(listener);
        }
    }

    /**
     * Called when the page has finished loading. Marks the content fully ready and applies any saved state.
     */
    @Override
    public void onPageFinished() {
        // The ready state is raised before the HTML callback and before the completed flag is set.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        if (_lifecycleDelegate instanceof IHtmlLifecycle) {
            ((IHtmlLifecycle)_lifecycleDelegate).onPageFinished();
        }

        _hasLoadCompleted = true;
        // Applies state handed to restoreState while the page was still loading.
        internalRestoreState();
    }

    /**
     * Check if the page load has been completed.
     */
    public boolean hasLoadCompleted() {
        return _hasLoadCompleted;
    }

    /**
     * Triggers the webview to scroll to the specified position.
     *
     * @param x The horizontal position in pixels.
     * @param y The vertical position in pixels.
     */
    public void scrollTo(int x, int y) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.getView().scrollTo(x, y);
        }
    }

    /**
     * Called when the scroll position of the web viewer changes.
     *
     * @param l Current horizontal scroll origin.
     * @param t Current vertical scroll origin.
     * @param oldl Previous horizontal scroll origin.
     * @param oldt Previous vertical scroll origin.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {}

    /**
     * The content context for this instance
     *
     * @return The content context for working with this instance
     */
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * The collection context containing this instance
     *
     * @return The collection context
     */
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Gets the content element for this instance in the model object hierarchy, or null without a content context.
     */
    public ContentElement getContentElement() {
        return _contentContext == null ? null : _contentContext.getDynamicContent();
    }

    /**
     * Get this._id
     */
    @Override
    public String getWebViewId() {
        return _id;
    }

    /**
     * Get this._webViewType
     */
    @Override
    public WebViewType getWebViewType() {
        return _webViewType;
    }

    /**
     * Checks whether this content is migrated.
     */
    @Override
    public boolean isMigrated() {
        return _isMigrated;
    }

    /**
     * Checks if should be scaled to fit
     */
    public boolean scaleContentToFit() {
        return _scaleContentToFit;
    }

    /**
     * Checks if should use transparent background
     */
    public boolean useTransparentBackground() {
        return _useTransparentBackground;
    }

    /**
     * If the content is set to be hidden until web viewer has rendered, this will do that.
     */
    void makeVisible() {
        // Undoes the blocker added in postConstructInitialize and unloadContent.
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }

    /**
     * Saves the viewing state of the webview.
     * @param outState The bundle to save the state into.
     */
    public void saveState(Bundle outState) {
        // The view is assumed to be a WebView. Nothing is saved after release.
        WebView webView = (WebView)getView();
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Restores the viewing state of the webview.
     * @param inState The saved state.
     */
    public void restoreState(Bundle inState) {
        //The page may still be loading; keep the saved state and apply it once the page load is completed.
        _savedState = inState;
        // If the page has not finished loading yet, the state is applied later by onPageFinished
        // or loadContent.
        if (_hasLoadCompleted) {
            internalRestoreState();
        }
    }

    private void internalRestoreState() {
        if (_savedState != null) {
            WebView webView = (WebView) getView();
            // Without a view the state is kept, so a later call can still apply it.
            if (webView != null) {
                webView.restoreState(_savedState);
                _savedState = null;
            }
        }
    }
}
