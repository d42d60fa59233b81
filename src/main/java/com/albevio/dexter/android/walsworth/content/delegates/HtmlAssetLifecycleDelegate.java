/*
 * Drives a web view from the base lifecycle. Content is loaded when it comes near or into view,
 * unloaded when it goes outside, and unloaded and released when it exits the far range. Appear and
 * disappear events go to the page only once it has loaded; if it is still loading on entering the
 * view, the appear event is sent from onPageFinished. All web view work is posted to the UI thread
 * through postExclusively, which first cancels any queued load or unload so that only the latest
 * of the two runs.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {

	private final DpsAbstractWebView _dpsAbstractWebView;
	private final ThreadUtils _threadUtils;
	private final Object _loadContentLock = new Object();
	
	HtmlAssetLifecycleDelegate(final DpsAbstractWebView dpsAbstractWebView, final LoadPriority.ContentType contentType,  final SignalFactory signalFactory, final ThreadUtils threadUtils) {
		super(dpsAbstractWebView, contentType, signalFactory);
		_dpsAbstractWebView = dpsAbstractWebView;
		_threadUtils = threadUtils;
	}
	
	@Override
	public void onInView() {
		// The base call runs first, so the state is IN_VIEW before any load is posted.
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());
		
		// An unloaded page is loaded here and announced later by onPageFinished. An already loaded
		// page is announced now.
		if (!_dpsAbstractWebView.hasLoadCompleted())
			loadContent();
		else {
			_dpsAbstractWebView.dispatchOnAppear();
		}
	}

	@Override
	public void onExitInView() {
		super.onExitInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());
		if (_dpsAbstractWebView.hasLoadCompleted())
			_dpsAbstractWebView.dispatchOnDisappear();
	}
	
	@Override
	public void onNear(int subPriority, final WindowLocation location) {
		super.onNear(subPriority, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode()); 

		// Loads ahead of time so the page may be ready before it scrolls into view.
		if (!_dpsAbstractWebView.hasLoadCompleted()) {
			loadContent();
		}
	}
	
	@Override
	public void onOutside() {
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());
		unloadContent();
	}
	
	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());
		releaseContent();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());
		// Relies on the enum order EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW. FAR, NEAR and IN_VIEW
		// keep the page and force a reload next time, while OUTSIDE or EXIT_FAR unloads it.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
			_dpsAbstractWebView.forceNextReload();
		else
			unloadContent();
	}
	
	@Override
	public void onPageFinished() {
		// A page that finishes while only near or far stays silent, and onInView sends its appear
		// event later.
		if (_state == LifecycleState.IN_VIEW) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", getClass().getSimpleName(), hashCode());
			_dpsAbstractWebView.dispatchOnAppear();
		}
	}
	
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_dpsAbstractWebView.loadContent();
		}
	};
	
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_dpsAbstractWebView.unloadContent();
		}
	};
	
	private Runnable _releaseRunnable = new Runnable() {
		@Override
		public void run() {
			// Unloads before releasing the web view.
			_dpsAbstractWebView.unloadContent();
			_dpsAbstractWebView.releaseWebView();
		}
	};
	
	private void loadContent() {
		postExclusively(_loadRunnable);
	}
	
	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}
	
	private void releaseContent() {
		postExclusively(_releaseRunnable);
	}
	
	private void postExclusively(final Runnable exclusiveRunnable) {
		// The lock makes cancel-then-post one step across threads, so two callers cannot each
		// leave a load and an unload queued.
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);		
		}
	}

	/**
	 * The release runnable is not cancelled here. Once queued it still runs, even if a load is
	 * posted after it.
	 */
	private void removeSupercededCallbacks() {
		_threadUtils.removeUiThreadRunnable(_unloadRunnable);
		_threadUtils.removeUiThreadRunnable(_loadRunnable);
	}
	
}
