/*
 * Drives a web overlay's content through the collection's lifecycle states. Each state callback
 * first runs the base delegate and then decides whether to load, unload or release the overlay's
 * web content, and whether to send appear or disappear events to the page. Every load, unload and
 * release goes through postExclusively. Under one lock it cancels any pending load or unload
 * before posting the new work on the UI thread, so only the latest of those two requests remains
 * queued. Auto-start settings come from the constructor, while _state, _isFocused and
 * _visibilityBlockers are inherited from the base delegate.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.overlays.OverlayLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.overlays.web.WebOverlayView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {
	private final WebOverlayView _webOverlayView;
	private final int _autoStartDelay;
	private final boolean _shouldAutoStart;
	private final Object _loadContentLock = new Object();
	private final ThreadUtils _threadUtils;
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
		}
	};
	/**
	 * Unloads before releasing the web view; removeSupercededCallbacks never removes this
	 * runnable, so a queued release still runs even if a load is posted after it.
	 */
	private Runnable _releaseRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
			_webOverlayView.releaseWebView();
		}
	};
	
	WebOverlayLifecycleDelegate(WebOverlayView view, boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor backgroundExecutor, SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(view, shouldAutoStart, autoStartDelay, context, backgroundExecutor, signalFactory);
		_webOverlayView = view;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
		_threadUtils = threadUtils;
	}

	@Override
	public void onAutoStart() {
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());
		if (_shouldAutoStart) {
			loadContent();
		}
	}
	
	@Override
	protected boolean canAutoStart() {
		// Auto-start needs the IN_VIEW state and focus, and no visibility blocker other than this
		// overlay's own view; the view blocking itself does not hold back auto-start.
		return _state == LifecycleState.IN_VIEW && _isFocused &&
				(_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView))); 
	}
	
	/* IContentLifecycle implementation */
	
	@Override
	public void onInView() {
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());
		// With zero-delay auto-start, entering view loads content not yet loaded or else tells the
		// loaded page it appeared; in every other case readiness is reported as FULL at once.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			if (!_webOverlayView.hasLoadCompleted()) {
				loadContent();
			} else {
				_webOverlayView.dispatchOnAppear();
			}
		} else {
			setReadyState(ReadyState.FULL);
		}
	}
	
	@Override
	public void onExitInView() {
		super.onExitInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());
		if (_webOverlayView.hasLoadCompleted()) {
			_webOverlayView.dispatchOnDisappear();
		}
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation location) {
		LifecycleState origState = _state;
		super.onNear(subPriority, location);
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());
		// When the previous state's ordinal is above NEAR's, the soft keyboard is hidden and the
		// web view's focus cleared as it moves down to NEAR.
		if (origState.ordinal() > LifecycleState.NEAR.ordinal()) {
			InputMethodManager imm = (InputMethodManager)_webOverlayView.getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
			_webOverlayView.getView().clearFocus();
		}
		
		// Zero-delay auto-start content is loaded already at NEAR, so it can be ready before it
		// comes into view.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			if (!_webOverlayView.hasLoadCompleted()) {
				loadContent();
			}
		}
	}
	
	@Override
	public void onOutside() {
		LifecycleState origState = _state;
		super.onOutside();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());
		// Unloading only when coming from a state ranked above OUTSIDE keeps repeated onOutside
		// calls from posting extra unloads.
		if (origState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			unloadContent();
		}
		resetAutoStart();
	}
	
	@Override
	public void onExitFar() {
		super.onExitFar();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());
		// Leaving FAR both resets auto-start and releases the web view after unloading it.
		resetAutoStart();
		releaseContent();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());
		// Disappear is sent only if the page had loaded while in view, matching the appear sent by
		// onInView or onPageFinished.
		if (_state == LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted())
			_webOverlayView.dispatchOnDisappear();
		// While still ranked above OUTSIDE with zero-delay auto-start, content is kept but marked
		// to reload next time; otherwise it is unloaded.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
			 _webOverlayView.forceNextReload();
		} else {
			unloadContent();
		}
	}
	
	/* IHtmlLifecycle */
	
	@Override
	public void onPageFinished() {
		// A load that finishes at NEAR sends no appear here; onInView sends it later because
		// hasLoadCompleted is then true.
		if (_state == LifecycleState.IN_VIEW)
			_webOverlayView.dispatchOnAppear();
	}
	
	/* Private API */
	
	private void loadContent() {
		postExclusively(_loadRunnable);
	}
	
	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}
	
	private void releaseContent() {
		postExclusively(_releaseRunnable);
	}
	
	/**
	 * Only allow one state change to occur at a time: pending load and unload runnables
	 * are removed before the new one is posted.
	 */
	private void postExclusively(Runnable exclusiveRunnable) {
		// Holding the lock across removal and post means two threads cannot both leave a load or
		// unload queued.
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
		}
	}
	
	/**
	 * Only load and unload are cancelled here.
	 */
	private void removeSupercededCallbacks() {
		_threadUtils.removeUiThreadRunnable(_unloadRunnable);
		_threadUtils.removeUiThreadRunnable(_loadRunnable);
	}

}
