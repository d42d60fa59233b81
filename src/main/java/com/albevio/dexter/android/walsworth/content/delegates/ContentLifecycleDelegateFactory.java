/*
 * Singleton factory that the injector builds with no dependencies. It creates lifecycle delegates
 * for HTML assets and web overlays by passing its arguments straight to their constructors and
 * holds no state of its own. Because the HtmlAssetLifecycleDelegate constructor is
 * package-private, code outside this package creates that delegate only through this factory.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.content.overlays.web.WebOverlayView;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {
	
	@Inject
	public ContentLifecycleDelegateFactory() {}
	
	/**
	 * The content type chosen here becomes part of every LoadPriority the delegate builds.
	 */
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(final DpsAbstractWebView dpsAbstractWebView, final LoadPriority.ContentType contentType, final SignalFactory signalFactory, final ThreadUtils threadUtils) {
		return new HtmlAssetLifecycleDelegate(dpsAbstractWebView, contentType, signalFactory, threadUtils);
	}
	
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int overlayDelay, final CollectionContext collectionContext, final Executor imageLoadingCallbackExecutor, final SignalFactory signalFactory, final ThreadUtils threadUtils) {
		return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, overlayDelay, collectionContext, imageLoadingCallbackExecutor, signalFactory, threadUtils); 
	}
}
