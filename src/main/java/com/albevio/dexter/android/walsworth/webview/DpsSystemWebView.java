package com.albevio.dexter.android.walsworth.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.VisibilityOverrider;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

public class DpsSystemWebView extends SystemWebView implements
		HasOnDoubleTapListener, HasOnGestureListener,
		VisibilityOverrider {

	// //////////////////////////////////////////////////////////////////////
	// Instance Data Members
	// //////////////////////////////////////////////////////////////////////

	/** Injected */
	@Inject
	protected SignalFactory _signalFactory = null;
	/** Injected */
	@Inject
	protected DpsGestureDetector _centralGestureDetector = null;
	@Inject
	protected BackgroundExecutor _backgroundExecutor = null;
	@Inject
	protected NetworkUtils _networkUtils = null;
	@Inject
	protected ThreadUtils _threadUtils = null;
	@Inject
	protected WebViewUtils _webViewUtils = null;
	@Inject
	protected ChromeCustomization _chromeCustomization = null;

	/** Non-injected */
	private IHtmlContract _contract = null;
	protected DpsSystemWebViewClient _webViewClient = null;

	/** URI of the content being loaded */
	protected Uri _uri = null;

	/** Manage load completed status */
	protected boolean _loadCompleted = false;

	/** Manage whether or not the down event has been sent to the webview */
	protected boolean _hasSentDownToWebView = false;

	/** Keeps track of latest gesture target */
	private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;

	/** Context data */
	private DpsWebViewContext _dpsWebViewContext;
	protected CollectionContext _collectionContext;
	protected DynamicContentContext _contentContext;
	private DpsSystemWebViewEngine _engine;
	private String _id;
	protected boolean _isMigrated;
	private float _latestX;
	private float _latestY;
	protected IContentLifecycle _lifecycleDelegate;

	protected boolean _scaleContentToFit;
	protected boolean _useTransparentBackground;
	protected boolean _userInteractionEnabled;

	/** Manage Scrolling */
	private boolean _hasInitializedViews = false;
	private final GestureMotionState _gestureMotionState = new GestureMotionState();
	private final int[] _viewLocation = new int[2];
	private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners;

	/** Manage when viewer has been touched */
	protected boolean _webViewNavigationCancelled = false;
	private boolean _hasSentDownToCentral = false;

	// //////////////////////////////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////////////////////////////

	/**
	 * @param context
	 */
	public DpsSystemWebView(Context context) {
		super(context, null);

		_scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

		DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");

		// Inject any object dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	// //////////////////////////////////////////////////////////////////////
	// Initialization
	// //////////////////////////////////////////////////////////////////////

	/*
	 * Copies the settings of the given web view context.
	 */
	void setContext(DpsWebViewContext webViewContext) {
		_dpsWebViewContext = webViewContext;
		_collectionContext = webViewContext.getCollectionContext();
		_contentContext = webViewContext.getContentContext();
		_id = webViewContext.getWebViewId();
		_isMigrated = webViewContext.isMigrated();
		_lifecycleDelegate = webViewContext.getLifecycleDelegate();
		_scaleContentToFit = webViewContext.scaleContentToFit();
		_useTransparentBackground = webViewContext.useTransparentBackground();
		_userInteractionEnabled = webViewContext.userInteractionEnabled();
	}

	/**
	 * Creates the webview client after the JS Engine is setup.
	 * 
	 * @param engine
	 */
	public void initEngine(final DpsSystemWebViewEngine engine) {
		_engine = engine;
		_webViewClient = new DpsSystemWebViewClient(engine, _collectionContext,
				_contentContext, false);
		initViews(_id);
		if (_isMigrated) {
			_contract = new MigratedHtmlContract(this);
		} else {
			_contract = new JupiterHtmlContract(this, _collectionContext);
		}
	}

	public DpsWebViewContext getDpsWebViewContext() {
		return _dpsWebViewContext;
	}

	public IDpsWebViewSetting.WebViewType getWebViewType() {
		return _dpsWebViewContext.getWebViewType();
	}

	@Override
	public boolean actingVisible() {
		return _dpsWebViewContext.actingVisible();
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _dpsWebViewContext.getOnGestureListener();
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _dpsWebViewContext.getOnDoubleTapListener();
	}

	// //////////////////////////////////////////////////////////////////////
	// Life Cycle Methods
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Toggles the layer type while the content is in view and the input method
	 * is accepting text, to work around WebViews that stop acknowledging IME
	 * input (no caret, no input...).
	 * 
	 * @see
	 * android.view.View#onCreateInputConnection(android.view.inputmethod.EditorInfo
	 * )
	 */
	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		if (null != _lifecycleDelegate
				&& IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate
						.getLifecycleState()) {
			final InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (null != imm && imm.isAcceptingText()) {
				DpsLog.w(DpsLogCategory.WEBVIEW,
						"Now toggling hardware acceleration in webview with URI: %s.",
						_uri);
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}

		return super.onCreateInputConnection(outAttrs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#scrollBy(int, int)
	 */
	@Override
	public void scrollBy(int x, int y) {
		// Ignore scrolling while the central gesture detector is scaling
		if (!_centralGestureDetector.isScaling()) {
			super.scrollBy(x, y);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#scrollTo(int, int)
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Ignore scrolling while the central gesture detector is scaling
		if (!_centralGestureDetector.isScaling()) {
			super.scrollTo(x, y);
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Touch Event Management
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Config-dependent behaviour for handling touch events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean consumed = false;

		// Let the context reject the event
		if (_dpsWebViewContext.rejectOnTouchEvent(event)) {
			return false;
		}

		// Bail out if interaction is disabled or loading is not complete
		if (!(_userInteractionEnabled && _loadCompleted)) {
			DpsLog.d(DpsLogCategory.WEBVIEW,
					"Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
					_userInteractionEnabled, _loadCompleted);
		}

		// Interaction enabled and load completed
		else {
			int actionMasked = event.getActionMasked();
			// Ignore a new down event while the pointer is already being handled
			if (!(_centralGestureDetector.isDpsHandlingPointer() && actionMasked == MotionEvent.ACTION_DOWN)) {

				int[] location = new int[2];
				getLocationOnScreen(location);

				if (actionMasked == MotionEvent.ACTION_POINTER_DOWN
						&& location[0] == 0) {
					setGestureTarget(GestureTarget.WEBVIEW);
				}

				if (actionMasked == MotionEvent.ACTION_DOWN) {
					_centralGestureDetector.setDpsHandlingPointer(true);
					resetGestureState(event, location);
				} else if (actionMasked == MotionEvent.ACTION_UP) {
					_centralGestureDetector.setDpsHandlingPointer(false);

					// Store latest, to be consumed later
					setLatestUpEvent(MotionEvent.obtain(event));

					if (GestureTarget.WEBVIEW == _gestureTarget
							&& _gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
						for (DpsAbstractWebView.ScrollListener listener : _scrollListeners) {
							listener.onScrollEnd(_gestureMotionState.yDirection);
						}
					}
				} else if (actionMasked == MotionEvent.ACTION_CANCEL) {
					_centralGestureDetector.setDpsHandlingPointer(false);
				}

				_latestX = event.getRawX();
				_latestY = event.getRawY();

				DpsLog.d(DpsLogCategory.WEBVIEW,
						"ABOUT TO SEND Action=%d [%f, %f] TO GT=%s",
						actionMasked, event.getRawX(), event.getRawY(),
						_gestureTarget);

				if (_contract.isViewerNavigationEnabled()
						&& !_webViewNavigationCancelled) {
					DpsLog.d(DpsLogCategory.WEBVIEW,
							"Found navigation enabled && web view nav has not been relinquished.");
					routeEvent(event);
					consumed = true;
				} else {
					if (!_webViewNavigationCancelled) {
						DpsLog.d(DpsLogCategory.WEBVIEW,
								"web view nav NOT canceled, so sending to web view");
						consumed = super.onTouchEvent(event);
					} else {
						DpsLog.d(DpsLogCategory.WEBVIEW,
								"web view nav canceled, so sending to central");
						if (!_hasSentDownToCentral) {
							_hasSentDownToCentral = true;
							sendToCentral(_latestDownEvent);
						}
						sendToCentral(event);
						consumed = true;
					}
				}
			}
		}

		return consumed;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		_dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#canGoBack()
	 * 
	 * This web view never reports any entries in its history stack.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

	/**
	 * Allows client to retrieve and consume latest consumable down event
	 * 
	 * @return MotionEvent
	 */
	public MotionEvent retrieveLatestDownEventForConsumption() {
		MotionEvent downEvent = getLatestDownEvent();
		setLatestDownEvent(null);
		return downEvent;
	}

	/**
	 * Allows client to retrieve and consume latest consumable up event
	 * 
	 * @return MotionEvent
	 */
	public MotionEvent retrieveLatestUpEventForConsumption() {
		// Don't deliver the up event while Action Mode is active (before API 21)
		if (Build.VERSION.SDK_INT < 21) {
			Activity activity = _collectionContext.getActivity();
			if (activity instanceof CollectionActivity) {
				CollectionActivity collectionActivity = (CollectionActivity) activity;
				if (collectionActivity.isSupportActionModeActive()) {
					return null;
				}
			}
		}
		MotionEvent upEvent = getLatestUpEvent();
		setLatestUpEvent(null);
		return upEvent;
	}

	/**
	 * Allows client to retrieve latest updated x position
	 * 
	 * @return float
	 */
	public float getLatestX() {
		return _latestX;
	}

	/**
	 * Allows client to retrieve latest updated y position
	 * 
	 * @return float
	 */
	public float getLatestY() {
		return _latestY;
	}

	/**
	 * Allows client to assertively place an event onto UI layer
	 * 
	 * @param event
	 */
	public void consumeTouchEvent(MotionEvent event) {
		if (null != event) {
			super.onTouchEvent(event);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW,
					"Attempted to send a null MotionEvent.");
		}
	}

	/**
	 * Determining method to know whether or not this webview is dynamically
	 * offset within the viewport on the x axis
	 * 
	 * @return boolean
	 */
	public boolean isOffsetX() {
		return getScrollX() > 0;
	}

	/**
	 * Determining method to know whether or not this webview is dynamically
	 * offset within the viewport on the y axis
	 * 
	 * @return boolean
	 */
	public boolean isOffsetY() {
		return getScrollY() > 0;
	}

	// //////////////////////////////////////////////////////////////////////
	// Content Methods
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Perform any actions appropriate to starting content in the webview.
	 */
	public void preLoadContent() {
		// Default is "disabled"
		boolean supportZoom = false;

		// See if zoom is enabled by data configuration
		if (_dpsWebViewContext.getData() != null) {
			supportZoom = true;
		} else if (_chromeCustomization
				.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.HTML)) {
			supportZoom = true;
		}

		// Now set the zoom control accordingly
		getSettings().setSupportZoom(supportZoom);
		getSettings().setBuiltInZoomControls(supportZoom);
		getSettings().setDisplayZoomControls(false);

		if (_scaleContentToFit) {
			getSettings().setLoadWithOverviewMode(true);
			getSettings().setUseWideViewPort(true);
		}

		if (_useTransparentBackground) {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Loads the given URL into the web view.
	 * 
	 * @param url
	 */
	public boolean loadContent(String url) {
		_uri = Uri.parse(url);

		int priorLayerType = getLayerType();

		// Load the URI
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s",
				(_contentContext == null ? _uri : DpsLog
						.getName(_contentContext.getDynamicContent())));

		if (_useTransparentBackground) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
		super.loadUrl(url);

		setLayerType(priorLayerType, null);

		return true;
	}

	public void unloadContent() {
		// Load a blank page to replace the current content
		loadUrl("about:blank");
	}

	/**
	 * Some tasks upon page-finished event.
	 */
	public void onPageFinished() {
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s",
				(_contentContext == null ? _uri : DpsLog
						.getName(_contentContext.getDynamicContent())));
		_loadCompleted = true;

		_dpsWebViewContext.onPageFinished();
	}

	/**
	 * Adds a scroll listener, notified when a vertical scroll ends
	 * 
	 * @param listener
	 */
	public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
		// Add the listener to the set
		if (null != listener) {
			_scrollListeners.add(listener);
		}
	}

	/**
	 * Removes scrolllistener
	 * 
	 * @param listener
	 */
	public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
		// Remove the listener from the set
		if (null != listener) {
			_scrollListeners.remove(listener);
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Event Routing Logics
	// //////////////////////////////////////////////////////////////////////

	void initViews(String id) {
		// Apply configuration settings for this viewer instance
		if (!_hasInitializedViews) {
			_hasInitializedViews = true;
			_webViewUtils.applyViewerConfig(this);

			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
		addJavascriptInterface(new DpsWebViewJavascriptInterface(
				_collectionContext, _contentContext,
				new JavascriptEventToViewerGesture(this), id),
				"_adobedps_native_overlay");

		setWebViewClient(_webViewClient);
		setWebChromeClient(new DpsSystemWebChromeClient(_engine));
	}

	/**
	 * Return whether viewer navigation is enabled by the HTML contract.
	 * 
	 * @return boolean
	 */
	public boolean isViewerNavigationEnabled() {
		return _contract.isViewerNavigationEnabled();
	}

	/**
	 * Cancels the current gesture being sent to the web view and neutralizes
	 * the gesture state.
	 */
	public void cancelCurrentGestureForWebView() {
		// RESET
		_webViewNavigationCancelled = true;

		// CANCEL
		MotionEvent ev = MotionEvent.obtain(_latestDownEvent);
		ev.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(ev);
		ev.recycle();
	}

	// //////////////////////////////////////////////////////////////////////
	// Event Accessors
	// //////////////////////////////////////////////////////////////////////

	public MotionEvent getLatestDownEvent() {
		return _latestDownEvent;
	}

	public void setLatestDownEvent(MotionEvent downEvent) {
		_latestDownEvent = downEvent;
	}

	public MotionEvent getLatestUpEvent() {
		return _latestUpEvent;
	}

	public void setLatestUpEvent(MotionEvent upEvent) {
		_latestUpEvent = upEvent;
	}

	// //////////////////////////////////////////////////////////////////////
	// Private Methods
	// //////////////////////////////////////////////////////////////////////

	/**
	 * This is the method which actually handles sending events down to the
	 * optimal targets (central gesture detector or web view)
	 * 
	 * @param event
	 */
	private void routeEvent(MotionEvent event) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "routeEvent");
		// Central gesture detector is the current target
		if (GestureTarget.CENTRAL == _gestureTarget) {
			int action = event.getActionMasked();

			if (MotionEvent.ACTION_MOVE == action) {
				// Set direction based on location change from previous record
				getLocationOnScreen(_viewLocation);
				if (_viewLocation[0] < _gestureMotionState.prevXPos) {
					_gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
					DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = LEFT");
				} else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
					_gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
					DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = RIGHT");
				}

				if (DpsAbstractWebView.Direction.LEFT == _gestureMotionState.xDirection
						&& _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
						&& _viewLocation[0] <= _gestureMotionState.offsetXPos
						&& willWebViewScroll(_gestureMotionState)) {
					setGestureTarget(GestureTarget.WEBVIEW);
				}

				// Designation as WebView target
				else if (DpsAbstractWebView.Direction.RIGHT == _gestureMotionState.xDirection
						&& _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
						&& _viewLocation[0] >= _gestureMotionState.offsetXPos
						&& willWebViewScroll(_gestureMotionState)) {
					setGestureTarget(GestureTarget.WEBVIEW);
				}

				// Now not much further to do
				_gestureMotionState.prevXPos = _viewLocation[0];
			}

			if (_gestureTarget == GestureTarget.CENTRAL) {
				// If central is still the target, send the event there
				float localX = event.getX();
				float localY = event.getY();
				sendToCentral(event);

				if (event.getActionMasked() == MotionEvent.ACTION_UP
						|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					// Also let the web view finish the gesture
					event.setLocation(localX, localY);
					super.onTouchEvent(event);
				}
			} else {
				// Otherwise let the web view handle it
				super.onTouchEvent(event);
			}
		}

		// Otherwise route events directly to the super-implementation
		else {
			if (event.getRawY() < _gestureMotionState.prevYPos) {
				_gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
				DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = UP");

			} else if (event.getRawY() > _gestureMotionState.prevYPos) {
				_gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
				DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = DOWN");
			}

			// Now not much further to do
			_gestureMotionState.prevYPos = event.getRawY();
			super.onTouchEvent(event);
		}
	}

	private void sendToCentral(MotionEvent event) {

		// Send it directly to central gesture detector
		event.setLocation(event.getRawX(), event.getRawY());
		_centralGestureDetector.onTouchEvent(event);
	}

	private void resetGestureState(MotionEvent event, final int[] location) {
		// Get rid of the latest up event, if it lingers
		MotionEvent latestUp = getLatestUpEvent();
		setLatestUpEvent(null);

		if (null != latestUp) {
			latestUp.recycle();
		}

		// Always a new down event
		resetDownEvent(event);

		// Must reset this state
		_hasSentDownToWebView = false;

		// RESET
		setGestureTarget(GestureTarget.UNKNOWN);

		// RESET
		_webViewNavigationCancelled = false;
		_hasSentDownToCentral = false;

		// Reset any transient gesture state
		_gestureMotionState.reset(event);
	}

	private boolean willWebViewScroll(
			final GestureMotionState gestureMotionState) {
		int webViewRightEdge = 0;
		boolean willScroll = false;

		// Determine the content width
		int webContentWidth = computeHorizontalScrollRange();
		int webViewWidth = this.getWidth();
		int webViewScrollXPos = this.getScrollX();

		// Check to see if we are at the scroll end position as determined by
		// content width and current scroll
		if (DpsAbstractWebView.Direction.LEFT == gestureMotionState.xDirection) {
			webViewRightEdge = webViewScrollXPos + webViewWidth;
			if (webViewRightEdge != webContentWidth) {
				willScroll = true;
			}
		} else if (DpsAbstractWebView.Direction.RIGHT == gestureMotionState.xDirection
				&& webViewScrollXPos != 0) {
			willScroll = true;
		}

		return willScroll;
	}

	private void resetDownEvent(MotionEvent event) {
		MotionEvent latestDown = getLatestDownEvent();
		setLatestDownEvent(MotionEvent.obtain(event));

		if (null != latestDown) {
			latestDown.recycle();
		}
	}

	/*
	 * Storage for gesture state
	 */
	private class GestureMotionState {

		// PIXELS
		public int offsetXPos = 0;
		public int prevXPos = 0;

		// FLOAT POINT
		public float offsetYPos = 0;
		public float prevYPos = 0;

		// DIRECTION
		public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
		public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

		/**
		 * Reset the state of this gesture motion data
		 * 
		 * @param event
		 */
		public void reset(MotionEvent event) {
			getLocationOnScreen(_viewLocation);
			_gestureMotionState.offsetXPos = _viewLocation[0];
			_gestureMotionState.prevXPos = _viewLocation[0];

			// RESET
			_gestureMotionState.offsetYPos = event.getRawY();
			_gestureMotionState.prevYPos = event.getRawY();

			// RESET
			xDirection = DpsAbstractWebView.Direction.NONE;
			yDirection = DpsAbstractWebView.Direction.NONE;
		}
	}

	/**
	 * Returns the current gesture target of this web view
	 * 
	 * @return GestureTarget
	 */
	public GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	public void setGestureTarget(GestureTarget target) {
		if (_gestureTarget != target) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s",
					target.toString());
			_gestureTarget = target;
		}
	}

	@Override
	public DpsSystemWebViewClient getWebViewClient() {
		return _webViewClient;
	}

}
