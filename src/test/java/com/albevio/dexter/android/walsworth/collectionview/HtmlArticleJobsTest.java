/*
 * Opens the app straight on the HTML article by a navto URI and checks its page, the scripts
 * injected after load, navto links, Cordova plug-in calls and paging. Robolectric's web view
 * neither loads pages nor runs scripts, so the tests call the WebViewClient callbacks and
 * JavaScript interfaces themselves. The RecordingWebView shadow, installed for every WebView in
 * this class through @Config, keeps each script the app evaluates; the tests read that list for
 * script order and for plug-in replies, which callbackResult matches and parses. Paging is seen
 * through CollectionView's focus index, its scroll and the pages' layout indexes.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import static com.albevio.dexter.android.walsworth.start.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albevio.dexter.android.walsworth.browseview.view.BrowseView;
import com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallView;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionView;
import com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.apache.cordova.engine.SystemExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTML article of the example publication, opened from the start by a navto:// URI: its page
 * in the Cordova web view, navto:// links in it (one to an article not loaded yet), the plug-ins
 * its JavaScript calls, and paging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HtmlArticleJobsTest.RecordingWebView.class)
public class HtmlArticleJobsTest extends ExampleServerTest {

	/**
	 * Relative to the working directory; the page the app downloaded must equal this file exactly.
	 */
	private static final String HTML_ARTICLE = "stubs/contentserver/content/example/article/html-article/index.html";

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void htmlArticleLoadsItsDownloadedPageAndGetsTheScriptsAfterLoad() throws Exception {
		Activity activity = openHtmlArticle();
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		// A file: URL shows the app loads a local copy of the page, not the server's.
		assertTrue(url, url.startsWith("file:") && url.endsWith("/index.html"));
		assertEquals(new String(Files.readAllBytes(new File(HTML_ARTICLE).toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8));

		// The page loads as the web view reports it; the viewer's scripts follow in order, and
		// the article's splash screen goes.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The shadow web view never calls these, so the test reports the start and the finish in
		// that order.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		List<String> scripts = ((RecordingWebView) Shadow.extract(web)).scripts;
		// indexOf compares the whole asset text with each recorded script, so a script must equal
		// its asset exactly; a missing one gives -1 and fails.
		int bridge = scripts.indexOf(asset(activity, "webview_jupiter/adobe_event_bridge.js"));
		int walk = scripts.indexOf(asset(activity, "webview_jupiter/adobedps_walk_dom_elements.js"));
		int windows = scripts.indexOf(asset(activity, "webview_shared/adobedps_new_windows.js"));
		assertTrue(scripts.toString(), bridge >= 0 && walk > bridge && windows > walk);
		// The article view is the web view's grandparent; the splash screen is looked for under
		// it.
		final View article = (View) web.getParent().getParent();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(article, SplashScreenView.class) == null;
			}
		}, 10000));
	}

	@Test
	public void navtoLinkOpensTheOtherArticleAndBackReturns() throws Exception {
		final Activity activity = openHtmlArticle();
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		final CollectionView pages = find(activity.getWindow().getDecorView(), CollectionView.class);
		// True means the client handles the navto link itself and the web view does not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "navto://fixed-layout"));
		assertTrue(AppHost.idleUntil(focusIs(pages, 1), 10000));
		// One page to the right is exactly one view width of scroll.
		assertEquals(pages.getWidth(), pages.getScrollX());
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fixed-layout article is in place once its page holds a ScrollView2D.
				return find(pageAt(pages, 1), ScrollView2D.class) != null;
			}
		}, 10000));

		// Back is sent as a down and an up, as a key press would arrive.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(AppHost.idleUntil(focusIs(pages, 0), 10000));
		assertTrue(pages.isAttachedToWindow());
		assertEquals(0, pages.getScrollX());
		// The HTML article's page is still there with its web view after going back.
		assertNotNull(find(pageAt(pages, 0), WebView.class));
	}

	@Test
	public void navtoLinkToAnArticleOnALaterElementsPageShowsIt() throws Exception {
		// The protected article is on the home view's second elements page, which the app has not loaded.
		final Activity activity = openHtmlArticle();
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "navto://protected-article"));
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A paywall on screen means the protected article, on an elements page not yet
				// loaded, was found and opened.
				return find(activity.getWindow().getDecorView(), PaywallView.class) != null;
			}
		}, 20000));
	}

	@Test
	public void pluginCallsFromThePageAnswerWithTheAppAndTheArticle() throws Exception {
		Activity activity = openHtmlArticle();
		WebView view = find(activity.getWindow().getDecorView(), WebView.class);
		RecordingWebView web = (RecordingWebView) Shadow.extract(view);
		// The page's <script src="cordova.js"> is answered from the app's assets.
		String page = web.getLastLoadedUrl();
		WebResourceResponse cordovaJs = web.getWebViewClient().shouldInterceptRequest(view,
				page.substring(0, page.lastIndexOf('/') + 1) + "cordova.js");
		assertEquals(asset(activity, "www/cordova.js"), read(cordovaJs.getData()));
		// As cordova.js calls the bridge: _cordovaNative.exec(service, action, callbackId, argsJson).
		SystemExposedJsApi bridge = (SystemExposedJsApi) web.getJavascriptInterface("_cordovaNative");
		// The callback id comes back in the reply script, so callbackResult can find it by that
		// id.
		bridge.exec("CQMApplication", "getApplicationInfo", "CQMApplication1", "[]");
		JSONObject app = callbackResult(web, "CQMApplication1");
		assertEquals("com.albevio.dexter.android.walsworth", app.getString("id"));
		assertEquals("1.0", app.getString("version"));

		// The arguments are a JSON array: the entity's name, its type and a boolean.
		bridge.exec("CQMContext", "getEntity", "CQMContext2", "[\"html-article\",\"article\",false]");
		JSONObject entity = callbackResult(web, "CQMContext2");
		assertEquals("urn:example:article:html-article", entity.getString("id"));
		assertEquals("An HTML article", entity.getJSONObject("metadata").getString("title"));
		assertEquals("Example Author", entity.getJSONObject("metadata").getString("author"));
	}

	@Test
	public void swipeGoesToTheNextArticleAndBackReturnsToTheBrowsePage() throws Exception {
		final Activity activity = openHtmlArticle();
		final CollectionView pages = find(activity.getWindow().getDecorView(), CollectionView.class);
		swipe(activity, pages.getWidth() * 0.9f, pages.getWidth() * 0.1f);
		assertTrue(AppHost.idleUntil(focusIs(pages, 1), 10000));
		assertEquals(pages.getWidth(), pages.getScrollX());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View root = activity.getWindow().getDecorView();
				return find(root, BrowseView.class) != null && find(root, WebView.class) == null;
			}
		}, 20000));
	}

	/** Starts the app on navto://collection/home/article/html-article and waits for its web view. */
	private static Activity openHtmlArticle() throws Exception {
		final Activity activity = AppHost.start(CollectionActivity.class,
				AppHost.intentFor("navto://collection/home/article/html-article"), 100).get();
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				WebView web = find(activity.getWindow().getDecorView(), WebView.class);
				return web != null && shadowOf(web).getLastLoadedUrl() != null;
			}
		}, 30000));
		return activity;
	}

	/** The value the plug-in sent back to the page: cordova.callbackFromNative(id, true, 1, [value], false). */
	private static JSONObject callbackResult(final RecordingWebView web, String callbackId) throws Exception {
		// The callback id is put into the pattern unescaped, so it must hold no regex
		// metacharacters; DOTALL lets a multi-line JSON value match.
		final Pattern result = Pattern.compile("^cordova\\.callbackFromNative\\(\"" + callbackId + "\", true, 1, (\\[.*\\]), false\\);$",
				Pattern.DOTALL);
		final Matcher[] found = new Matcher[1];
		assertTrue(web.scripts.toString(), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Copied first, because the list can grow while it is read; the copy is taken
				// under the list's lock.
				for (String script : new ArrayList<String>(web.scripts)) {
					Matcher m = result.matcher(script);
					if (m.matches()) {
						found[0] = m;
						return true;
					}
				}
				return false;
			}
		}, 10000));
		// Group 1 is the JSON array sent back; its first element is the plug-in's value.
		return new JSONArray(found[0].group(1)).getJSONObject(0);
	}

	/** The page of the collection view shown at a viewable index. */
	private static View pageAt(CollectionView pages, int index) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			View page = pages.getChildAt(i);
			// Children are matched by the viewable index in their layout params; null when no
			// child has that index.
			if (((CollectionView.LayoutParams) page.getLayoutParams()).index == index) {
				return page;
			}
		}
		return null;
	}

	/** Keeps every script the app evaluates in a web view. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Synchronized, so an evaluation adding a script cannot interleave with the copy made in
		 * callbackResult.
		 */
		final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Calls up so the shadow keeps its normal behaviour beyond the recording.
			super.evaluateJavascript(script, callback);
		}
	}

	private static Callable<Boolean> focusIs(final CollectionView pages, final int index) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled by idleUntil until the collection view focuses that index.
				return pages.getFocusIndex() == index;
			}
		};
	}

	/** A finger dragged across the screen from fromX to toX. */
	private static void swipe(Activity activity, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		float y = activity.getWindow().getDecorView().getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Ten MOVE events at 10 ms apart, each a tenth of the way: from 900 to 100 each step moves
		// 80 pixels left. Nothing idles the looper between them.
		for (int i = 1; i <= 10; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static String asset(Activity activity, String path) throws Exception {
		try (InputStream in = activity.getAssets().open(path)) {
			return read(in);
		}
	}

	private static String read(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops when read returns 0 or -1, then decodes the bytes as UTF-8.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
