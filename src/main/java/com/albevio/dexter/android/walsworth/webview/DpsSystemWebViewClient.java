/*
 * Customizes the Cordova system web view client for article content: it reroutes URL loads and
 * resource requests through shared-resource mapping, plugin JS assets and navto/goto navigation.
 * It also injects bridge scripts from the app assets when a page starts and finishes. The
 * constructor injects dependencies from the application graph before reading them, so the
 * extensibility flag and the initial scale can use the injected utilities. Both
 * shouldOverrideUrlLoading and shouldInterceptRequest let the superclass try first when
 * extensibility is on, then apply the custom handling. Scale state is written by onScaleChanged
 * and read back through the two getters.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.ExtensibilityUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * This class represents the web view client embedded into {@link DpsSystemWebView}.
 * 
 * For more details, refer to {@link org.apache.cordova.engine.SystemWebViewClient}
 */
public class DpsSystemWebViewClient extends SystemWebViewClient {

	/**
	 * May be null; when null, navto/goto handling in shouldOverrideUrlLoading is skipped.
	 */
	private final CollectionContext _collectionContext;
	/**
	 * May be null; when null, no shared-resource mapping happens, extensibility defaults to on,
	 * and shouldInterceptRequest returns only what the superclass or plugin JS lookup produced.
	 */
	private final DynamicContentContext _contentContext;

	@Inject
	DeviceUtils _deviceUtils;
	/*
	 * Access to network is required
	 */
	@Inject
	NetworkUtils _networkUtils;
	/**
	 * Access to shared resources is required
	 */
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	/**
	 * Access to the PluginJS Interceptor is required
	 */
	@Inject
	DpsPluginJSInterceptor _dpsPluginJSInterceptor;
	/**
	 * Need to know if extensibility is enabled for this content
	 */
	@Inject
	ExtensibilityUtils _extensibilityUtils;
	/**
	 * Required for ability to dispatch actions on the UI thread.
	 */
	@Inject
	ThreadUtils _threadUtils;

	private final boolean _isMigrated;	
	private final boolean _extensibilityEnabled;

	/**
	 * NaN means no onScaleChanged call has arrived yet; it is set once, by the first call.
	 */
	private float _initialScaleFactor = Float.NaN;
	private float _scaleFactor = Float.NaN;
	
	public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine, CollectionContext collectionContext
			, DynamicContentContext contentContext, boolean isMigrated) {
		super(parentEngine);
		// Must run before the lines below, which read the injected _extensibilityUtils and
		// _deviceUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_isMigrated = isMigrated;
		
		// Without a content context, extensibility is treated as enabled, so superclass handling
		// and plugin JS lookups still run.
		_extensibilityEnabled = _contentContext != null ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;
		
		// Until the first onScaleChanged, the current scale is the device density.
		_scaleFactor = _deviceUtils.getDeviceDensity();
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// true tells the web view not to load the URL itself.
		boolean res = false;
		
		// Handle migrated_sharedresources as local uris.
		Uri newUri = Uri.parse(url);
		if (_contentContext != null) {
			// May map a migrated shared-resource URI to a local one; the original url is still
			// used for the navto/goto checks below.
			newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
		}
		
		// Unresolvable URIs are consumed so the web view never tries them. When extensibility is
		// off and the URI resolves, res stays false unless it is navto/goto.
		if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
			res = true;
		}
		else if (_extensibilityEnabled) {
			res = super.shouldOverrideUrlLoading(view, newUri.toString());
		}
		
		if (!res && _collectionContext != null) {
			final NavigationController navController = _collectionContext.getNavigationController();
			
			// Parses the original url rather than the converted one, so the scheme is the one the
			// page asked for, e.g. "navto:..." gives scheme "navto".
			final Uri uriToOverride = Uri.parse(url);
			if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
				// Navigation is posted to the UI thread and res becomes true, so the web view does
				// not try to load the custom-scheme URL.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleNavToUri(uriToOverride);
					}
				});
				res = true;
			}
			
			if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleGoToUri(uriToOverride);
					}
				});
				res = true;
			}
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);
		return res;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
		WebResourceResponse response = null;

		// With extensibility off, both the superclass interception and the plugin JS lookup are
		// skipped.
		if (_extensibilityEnabled) {
			// Let the superclass try to return a WebResourceResponse first. If it returns null,
			// continue so the PluginJSInterceptor can handle the request.
			response = super.shouldInterceptRequest(view, request);
			if (response != null) return response;

			// Check to see if it is a JS request that maps to a plugin asset.
			String fileExt = MimeTypeMap.getFileExtensionFromUrl(request);
			// The extension comes from the URL, e.g. ".../plugin.js" gives "js"; a URL without an
			// extension gives a non-matching value and falls through.
			if (fileExt.equalsIgnoreCase("js")) {
				// Calculate the PluginJS asset path
				String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);
				
				// A null path means the script is not a plugin asset, so handling continues with
				// shared resources below.
				if (assetPath != null) {
					try {
						String mimeType = _sharedResourceUtils.getMimeType(assetPath);
						// The stream is not closed here; it is handed to the response for the web
						// view to read.
						InputStream is = view.getContext().getAssets().open(assetPath);
						response = new WebResourceResponse(mimeType, "UTF-8", is);
						return response;
					}
					catch (IOException e) {
						// Asset could not be opened
						DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
					}
				}
			}
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Can't handle requests unless we have a valid content context
		//////////////////////////////////////////////////////////////////////////////////
		if (_contentContext == null) {
			// The response stays null, so the web view loads the request itself.
			DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
			response = null;
		}
		else {
			// handle navto and goto
			final NavigationController navController = _collectionContext.getNavigationController();
			// shouldInterceptRequest runs off the UI thread, so navigation is posted there. These
			// branches do not set a response; the request still goes on to shared-resource
			// mapping.
			final Uri uri = Uri.parse(request);
			if ("navto".equalsIgnoreCase(uri.getScheme())) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleNavToUri(uri);
					}
				});
			}
			if ("goto".equalsIgnoreCase(uri.getScheme())) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navController.handleGoToUri(uri);
					}
				});
			}

			// Immediately determine if the request should be mapped to a shared resource.
			Uri newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);
			// Compares references, so a file response is built only when the conversion returns a
			// different Uri object from the one passed in.
			if (newUri != uri) {
				String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
				try {
					// The converted URI's path is read as a local file path.
					final File file = new File(newUri.getPath());
					final InputStream is = new BufferedInputStream(new FileInputStream(file));

					if (is != null) {
						response = new WebResourceResponse(mimeType, "UTF-8", is);
					}
				}
				catch (FileNotFoundException e) {
					// The response stays null, so the web view falls back to loading the request
					// normally.
					DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
				}
			}

			// Set the header manually to prevent local resources from getting cached.
			if (response != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					final HashMap<String, String> headersMap = new HashMap<String, String>();
					headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
					response.setResponseHeaders(headersMap);
				}
				catch (IllegalStateException ise) {
					// A failure here only drops the header; the file response is still returned.
					DpsLog.e(DpsLogCategory.WEBVIEW, ise, "Unable to set response header to prevent resource caching.");
				}
			}
		}

		return response;
	}

	@Override
	public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
		// The error is logged before the superclass handles it.
		super.onReceivedError(webview, errorCode, description, failingUrl);
	}
	
	@Override
	public void onPageStarted(WebView webview, String url, Bitmap favicon) {
		super.onPageStarted(webview, url, favicon);		
		// Returns after the superclass call, so Cordova still sees blank pages, but no script is
		// injected for them.
		if (url.equals("about:blank")) return;
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);	
		
		String webViewRoot = _isMigrated ? "webview_migrated" : "webview_jupiter";
		
		// Only migrated content gets the early event bridge at page start; for other content
		// webViewRoot is computed but unused here.
		if (_isMigrated) {
			String path = webViewRoot + File.separator + "adobe_event_bridge_early.js";
			String eventBridgeEarlyJs = readFile(webview, path);
			injectJavascript(webview, eventBridgeEarlyJs);
		}
	}

	@Override
	public void onPageFinished(WebView webview, String url) {
		super.onPageFinished(webview, url);	
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);	
		// Unlike onPageStarted, the finish is logged even for about:blank.
		if (url.equals("about:blank")) return;

		String webViewRoot = _isMigrated ? "webview_migrated" : "webview_jupiter";
		
		// Scripts are injected in this order: event bridge, DOM walker, then the shared
		// new-windows script; e.g. migrated content reads
		// "webview_migrated/adobe_event_bridge.js".
		String path = webViewRoot + File.separator + "adobe_event_bridge.js";
		String eventBridgeJs = readFile(webview, path);
		injectJavascript(webview, eventBridgeJs);
		
		path = webViewRoot + File.separator + "adobedps_walk_dom_elements.js";
		String walkDomJs = readFile(webview, path);
		injectJavascript(webview, walkDomJs);
		
		String newWindowsJs = readFile(webview, "webview_shared/adobedps_new_windows.js");
		injectJavascript(webview, newWindowsJs);	
		
		((DpsSystemWebView)webview).onPageFinished();
	}

	public void dispatchOnAppear(WebView webview) {
		// The call is wrapped in a function that checks window.onAppear first, so pages without
		// the handler ignore it.
		String code = "(function() {\n"
				+ "    if (window.onAppear) { window.onAppear(); }\n"
				+ "})();";
		injectJavascript(webview, code);
	}

	public void dispatchOnDisappear(WebView webview) {
		// Same guard as dispatchOnAppear, for window.onDisappear.
		String code = "(function() {\n"
				+ "    if (window.onDisappear) { window.onDisappear(); }\n"
				+ "})();";
		injectJavascript(webview, code);
	}
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s"
				, hashCode(), oldScale, newScale, _initialScaleFactor);
		
		// Only the first reported scale is kept as the initial one; later calls update just
		// _scaleFactor.
		if (Float.isNaN(_initialScaleFactor)) _initialScaleFactor = newScale;
		_scaleFactor = newScale;
	}
	
	public float getScaleFactor() { return _scaleFactor; }
	
	public float getInitialScaleFactor() { 
		// Before any scale change, this falls back to device density, matching the constructor's
		// starting _scaleFactor.
		return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor; 
	}
	
	private void injectJavascript(WebView webview, String code) {
		// The null callback discards whatever the script returns.
		webview.evaluateJavascript(code, null);
	}

	private String readFile(WebView webview, String path) {
		String fileAsString = null;
		// The Closer closes the registered asset stream in the finally block, even when reading
		// fails.
		Closer closer = Closer.create();
		try {
			InputStream in = closer.register(webview.getContext().getAssets().open(path));
			fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", path);
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
				// Can be ignored
			}
		}
		// null when the asset cannot be opened or read.
		return fileAsString;
	}
}
