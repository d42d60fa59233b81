/*
 * Opens the HTML article through the browse page, then checks two ways out of it: sharing from the
 * menu and following a link that asks for a new window. Each test starts with openHtmlArticle,
 * which launches the collection screen, waits for the article's card, taps it and waits until a
 * web view has loaded a page ending in index.html. The share test first registers a stand-alone
 * activity that accepts plain-text sends, then checks the text inside the chooser intent. The link
 * test calls the page bridge directly and builds the in-app browser from the intent the app
 * started. The server and its base URL come from ExampleServerTest.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import static com.albevio.dexter.android.walsworth.start.AppHost.find;
import static com.albevio.dexter.android.walsworth.start.AppHost.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.InAppBrowserActivity;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.albevio.dexter.android.walsworth.webview.DpsWebViewJavascriptInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

/** From an HTML article: share it from the menu; follow a link to another site into the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class ArticleLinkJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		// Runs after every test, so each test's openHtmlArticle launches the app again through
		// AppHost.
		AppHost.endProcess();
	}

	@Test
	public void shareFromTheMenuOpensTheChooserWithTitleAndLink() throws Exception {
		// One app on the device takes shared text.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		// Robolectric's package manager starts with no activities, so without this registration
		// nothing on the test device matches an ACTION_SEND of text/plain.
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(mail);
		IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
		sendText.addCategory(Intent.CATEGORY_DEFAULT);
		sendText.addDataType("text/plain");
		packages.addIntentFilterForActivity(mail, sendText);

		Activity activity = openHtmlArticle();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.social_share_button));
		// Pops the first intent the activity passed to startActivity; the menu item is expected to
		// start a chooser rather than the send intent itself.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in its EXTRA_INTENT extra.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Expected text is the card title, one space, then the article's address on the test
		// server: the base URL followed by /edge/publication/example/article/html-article.
		assertEquals("An HTML article " + _server.getBaseUrl() + "/edge/publication/example/article/html-article",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void linkToAnotherSiteOpensTheInAppBrowser() throws Exception {
		final Activity activity = openHtmlArticle();
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		// The page's script hands a link that opens a new window (window.open, target _blank) to the
		// viewer's bridge (assets/webview_shared/adobedps_new_windows.js); no dialog is asked on this
		// path, the in-app browser opens at once.
		DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("_adobedps_native_overlay");
		bridge.openInNewWindow("https://www.example.com/");
		final Intent[] started = new Intent[1];
		// The browser may be started later on the main looper, so the test polls;
		// getNextStartedActivity removes the intent it returns, so the first non-null one is kept
		// in the array the anonymous class can write to.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		}, 5000);
		Intent browser = started[0];
		assertNotNull(browser);
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// Robolectric records started intents without launching them, so the test builds the
		// in-app browser itself from the captured intent and takes it through setup.
		Activity inApp = Robolectric.buildActivity(InAppBrowserActivity.class, browser).setup().get();
		WebView page = find(inApp.findViewById(R.id.in_app_webview_container), WebView.class);
		assertEquals("https://www.example.com/", shadowOf(page).getLastLoadedUrl());
	}

	/** From the launcher, the user taps the HTML article's card on the home browse page. */
	static Activity openHtmlArticle() throws Exception {
		// A null URI gives the plain launcher start.
		final Activity activity = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		// AppHost.viewTree is the failure message, so a timeout prints the screen's view tree.
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return card(activity.getWindow().getDecorView(), "An HTML article") != null;
			}
		}, 30000));
		// Looked up again because the poll above only reports that the card exists.
		card(activity.getWindow().getDecorView(), "An HTML article").performClick();
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				WebView web = find(activity.getWindow().getDecorView(), WebView.class);
				// String.valueOf turns a null URL into the text "null", so a web view that has
				// loaded nothing yet fails the check instead of throwing.
				return web != null && String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("index.html");
			}
		}, 30000));
		return activity;
	}
}
