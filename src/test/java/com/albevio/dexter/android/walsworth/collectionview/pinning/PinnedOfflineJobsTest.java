/*
 * Pins the nested collection from its browse page, stops the example content server, and opens the
 * collection's article to show it loads from a file on disk. It then goes back, unpins through the
 * confirmation dialog, and waits until the database lists no collection whose pin state is other
 * than NONE. Every wait polls a condition through AppHost.idleUntil. state builds the poll that
 * compares the pin button's content description, which both the pinning and the unpinning phases
 * use.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/** A pinned collection's articles open with the content server stopped; unpinning clears the pin. */
@RunWith(RobolectricTestRunner.class)
public class PinnedOfflineJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void pinnedArticleOpensWithTheServerStoppedAndUnpinClearsThePin() throws Exception {
		final Activity activity = AppHost.start(CollectionActivity.class,
				AppHost.intentFor("navto://collection/nested?openTo=browsePage"), 100).get();
		AppHost.waitForCard(activity, "An article in the nested collection");
		final PinView pin = PinningJobsTest.nestedPinView(activity.getWindow().getDecorView());
		pin.findViewById(R.id.pin_circle_button).performClick();
		// Waiting for the pinned description before the server stops means any article loaded
		// afterwards can come only from stored files.
		assertTrue(AppHost.idleUntil(state(pin, "pinned"), 60000));

		// Offline: the server is gone, the pinned article opens from its downloaded files.
		_server.stop();
		AppHost.waitForCard(activity, "An article in the nested collection").performClick();
		// A one-element array lets the anonymous poll pass the loaded URL back to the test body.
		final String[] loaded = new String[1];
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				WebView web = AppHost.find(activity.getWindow().getDecorView(), WebView.class);
				loaded[0] = web == null ? null : shadowOf(web).getLastLoadedUrl();
				return loaded[0] != null;
			}
		}, 30000));
		// The last loaded URL must be a file URL ending in index.html, and the path after the
		// scheme must be an existing file.
		assertTrue(loaded[0], loaded[0].startsWith("file:") && loaded[0].endsWith("/index.html"));
		assertTrue(new File(loaded[0].substring("file:".length())).isFile());

		// Unpin: the pin button asks, the user confirms, the pin state is cleared and kept so.
		activity.onBackPressed();
		// The result is not asserted: the poll only gives the article's WebView time to leave the
		// tree before the pin button is looked up again.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHost.find(activity.getWindow().getDecorView(), WebView.class) == null;
			}
		}, 10000);
		final PinView pinned = PinningJobsTest.nestedPinView(activity.getWindow().getDecorView());
		pinned.findViewById(R.id.pin_circle_button).performClick();
		// Unpinning asks for confirmation. This waits until the latest dialog is an AlertDialog
		// before its positive button is pressed below.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog;
			}
		}, 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The unpinned description shows the button's state. The database check that follows shows
		// the cleared state was also stored.
		assertTrue(AppHost.idleUntil(state(pinned, "unpinned"), 20000));
		final DatabaseUtils db = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Empty once no collection with a pin state other than NONE remains in storage.
				return db.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true).isEmpty();
			}
		}, 10000));
	}

	static Callable<Boolean> state(final PinView pin, final String description) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A null description becomes the text null, which never equals pinned or unpinned.
				return description.contentEquals(String.valueOf(pin.getContentDescription()));
			}
		};
	}
}
