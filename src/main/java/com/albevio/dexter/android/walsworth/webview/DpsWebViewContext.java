package com.albevio.dexter.android.walsworth.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.VisibilityOverrider;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;

/**
 * This class holds all configurable data to initialize a {@link DpsAbstractWebView}.
 * 
 * The data can be accessed by all children classes within {@link DpsAbstractWebView}
 *
 */
public class DpsWebViewContext {

	/**
	 * These two are fixed at construction. Everything else arrives through config and may stay
	 * null.
	 */
	private final DpsActivity _dpsActivity;
	private final IDpsWebViewSetting _dpsWebViewSetting;

	private VisibilityOverrider _visibilityOverrider = null;
	private HasOnGestureListener _hasOnGestureListener = null;
	private HasOnDoubleTapListener  _hasOnDoubleTapListener = null;
	private IContent _content = null;
	private IDpsWebViewCallback _dpsWebViewCallback = null;
	
	/**
	 * public constructor
	 * 
	 * @param dpsActivity 
	 * 			containing activity where the {@link DpsAbstractWebView} is displayed
	 * @param dpsWebViewSetting 
	 * 			settings to setup the web view
	 */
	public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting) {
		_dpsActivity = dpsActivity;
		_dpsWebViewSetting = dpsWebViewSetting;
	}
	
	/**
	 * Config the context with optional parameters
	 * 
	 * @param visibilityOverrider 
	 * 				<code>VisibilityOverrider</code> defines whether the web view should be displayed 
	 * @param hasOnGestureListener 
	 * 				<code>HasOnGestureListener</code> with a <code>OnGestureListener</code> interface
	 * @param hasOnDoubleTapListener 
	 * 				<code>HasOnDoubleTapListener</code> with a <code>OnDoubleTapListener</code> interface
	 * @param content 
	 * 				{@link IContent} interface
	 * @param dpsWebViewCallback 
	 * 				{@link IDpsWebViewCallback} interface
	 */
	public void config(VisibilityOverrider visibilityOverrider, HasOnGestureListener hasOnGestureListener,
			HasOnDoubleTapListener hasOnDoubleTapListener, IContent content, IDpsWebViewCallback dpsWebViewCallback) {
		// Each call replaces all five values, and passing null clears one.
		_visibilityOverrider = visibilityOverrider;
		_hasOnGestureListener = hasOnGestureListener;
		_hasOnDoubleTapListener = hasOnDoubleTapListener;
		_content = content;
		_dpsWebViewCallback = dpsWebViewCallback;
	
	}
	
	/**
	 * Get containing activity
	 * @return <code>DpsActivity</code>
	 */
	public DpsActivity getDpsActivity() { return _dpsActivity; }
	
	/**
	 * Get Collection Context
	 * @return {@link CollectionContext}
	 */
	public CollectionContext getCollectionContext() { return _dpsWebViewSetting.getCollectionContext(); }
	
	/**
	 * Get Content Element
	 * @return {@link ContentElement}
	 */
	public ContentElement getContentElement() { return _dpsWebViewSetting.getContentElement(); }
	
	/**
	 * Get web view ID
	 * @return web view id
	 */
	public String getWebViewId() { return _dpsWebViewSetting.getWebViewId(); }
	
	/**
	 * Get web view type
	 * @return {@link IDpsWebViewSetting.WebViewType}
	 */
	public IDpsWebViewSetting.WebViewType getWebViewType() { return _dpsWebViewSetting.getWebViewType(); }
	
	/**
	 * status whether the content is migrated
	 * @return <code>true</code> if the content is migrated
	 */
	public boolean isMigrated() { return _dpsWebViewSetting.isMigrated(); }
	
	/**
	 * status whether the content should be scaled to fit the window
	 * 
	 * @return <code>true</code> if the content should be scaled to fit
	 */
	public boolean scaleContentToFit() { return _dpsWebViewSetting.scaleContentToFit(); }
	
	/**
	 * status whether the web view should be configured with Transparent Background
	 * @return <code>true</code> if the web view uses a transparent background
	 */
	public boolean useTransparentBackground() { return _dpsWebViewSetting.useTransparentBackground(); }
	
	/**
	 * status whether the web view enables UserInteraction
	 * 
	 * @return <code>true</code> if user interaction is enabled
	 */
	public boolean userInteractionEnabled() { return _dpsWebViewSetting.userInteractionEnabled(); }
	
	/**
	 * whether the web view should be visible
	 * @return <code>true</code>, if/only if web view should be visible
	 */
	public boolean actingVisible() {
		// With no overrider configured, the web view counts as not visible.
		return _visibilityOverrider != null
				? _visibilityOverrider.actingVisible()
				: false; 
	}
	
	/**
	 * Get <code>OnGestureListener</code> interface
	 * @return {@link OnGestureListener}
	 */
	public OnGestureListener getOnGestureListener() {
		return _hasOnGestureListener != null
				? _hasOnGestureListener.getOnGestureListener()
				: null; 
	}
	
	/**
	 * Get <code>OnDoubleTapListener</code> interface
	 * @return {@link GestureDetector.OnDoubleTapListener}
	 */
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _hasOnDoubleTapListener != null
				? _hasOnDoubleTapListener.getOnDoubleTapListener()
				: null; 
	}
	
	/**
	 * Get Lifecycle interface
	 * @return {@link IContentLifecycle}
	 */
	public IContentLifecycle getLifecycleDelegate() { 
		// Returns null when no content has been configured.
		return _content != null
				? _content.getLifecycleDelegate()
				: null; 
	}
	
	/**
	 * Get Overlay data
	 * @return {@link Overlay}
	 */
	public Overlay getData() { 
		// Returns null unless the content is an IOverlayView, even when content is set.
		return  _content instanceof IOverlayView 
				? ((IOverlayView) _content).getData() 
				: null; 
	}
	
	/**
	 * Get content context data
	 * @return {@link DynamicContentContext}
	 */
	public DynamicContentContext getContentContext() { 
		return _dpsWebViewSetting.getContentContext(); 
	}
	
	/**
	 * whether we should reject the <code>onTouchEvent</code>
	 * @param event <code>MotionEvent</code>
	 * @return 
	 * 		<code>true</code> if we should discard the event
	 * 		<code>false</code> otherwise
	 */
	public boolean rejectOnTouchEvent(MotionEvent event) {
		// Without a callback, touch events are never rejected.
		return _dpsWebViewCallback != null
				? _dpsWebViewCallback.rejectOnTouchEvent(event)
				: false;
	}
	
	/**
	 * Callback when page finished loading web view content
	 */
	public void onPageFinished() {
		// Without a callback, this does nothing. The same holds for onScrollChanged.
		if (_dpsWebViewCallback != null) _dpsWebViewCallback.onPageFinished();
	}
	
	/**
	 * Callback when web view is scrolled
	 */
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (_dpsWebViewCallback != null) {
			_dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
