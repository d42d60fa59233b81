/*
 * Runs the app end to end under Robolectric against the example server of ExampleServerTest. The
 * tests start the collection activity, click cards and then check two outputs: messages logged
 * under the AdobeMobile tag and events the server records. analytics() joins that tag's log lines
 * into one string. logged() wraps a substring check on it in a Callable, which AppHost.idleUntil
 * polls until it holds or the timeout ends. The @After hook ends the app process after each test.
 */
package com.albevio.dexter.android.walsworth.analytics;

import static com.albevio.dexter.android.walsworth.start.AppHost.find;
import static com.albevio.dexter.android.walsworth.start.AppHost.waitForCard;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.library.settings.SettingsActivity;
import com.albevio.dexter.android.walsworth.library.settings.SettingsJobsTest;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** Analytics events reach the analytics SDK (its stand-in logs under AdobeMobile); client events reach the server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void appStartCollectionClickAndArticleViewAreTrackedUntilOptOut() throws Exception {
		final Activity home = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		// Each assertion's message is the whole analytics log, so a failure shows what was
		// tracked.
		assertTrue(analytics(), AppHost.idleUntil(logged("trackAction AppStartup"), 30000));
		waitForCard(home, "A nested collection").performClick();
		assertTrue(analytics(), AppHost.idleUntil(logged("trackAction CollectionClick"), 20000));

		final Activity again = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		waitForCard(again, "An HTML article").performClick();
		assertTrue(analytics(), AppHost.idleUntil(logged("dps.event=ArticleView"), 30000));

		// The user opts out in Settings; from then on nothing reaches the analytics SDK.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// Polls for text that is never logged, so this only idles for about 200 ms before the
		// click; its result is ignored.
		AppHost.idleUntil(logged("never"), 200);
		SettingsJobsTest.click(fragment, settings.getString(R.string.pref_track_usage));
		assertTrue(analytics(), AppHost.idleUntil(logged("privacy status MOBILE_PRIVACY_STATUS_OPT_OUT"), 5000));
		// Clears every earlier log line, so the final check sees only what was logged after the
		// opt-out.
		ShadowLog.clear();
		final Activity optedOut = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		waitForCard(optedOut, "An HTML article").performClick();
		// Waits until a WebView appears in the new activity's view tree; on failure the message is
		// the dumped view tree.
		assertTrue(AppHost.viewTree(optedOut), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(optedOut.getWindow().getDecorView(), WebView.class) != null;
			}
		}, 30000));
		// Leaves time for late tracking calls to be logged before asserting that none were.
		AppHost.settle(optedOut, 5000);
		// Matches any line containing "track", so any tracking call after the opt-out fails the
		// test.
		assertFalse(analytics(), logged("track").call());
	}

	@Test
	public void clientEventsReachTheLoggingEndpoint() throws Exception {
		final Activity home = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		waitForCard(home, "An HTML article").performClick();
		// The server's logged events are read as one string; both download codes for version 1 of
		// the html-article must appear within 30 s.
		assertTrue(String.valueOf(_server.getLoggedEvents()), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String events = String.valueOf(_server.getLoggedEvents());
				return events.contains("article/html-article;version=1&code=ArticleDownloadStarted")
						&& events.contains("article/html-article;version=1&code=ArticleDownloadCompleted");
			}
		}, 30000));
	}

	static String analytics() {
		StringBuilder out = new StringBuilder();
		// Reads ShadowLog, so only lines logged through android.util.Log under that tag in this
		// process count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdobeMobile")) {
			out.append(item.msg).append('\n');
		}
		return out.toString();
	}

	static Callable<Boolean> logged(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return analytics().contains(text);
			}
		};
	}
}
