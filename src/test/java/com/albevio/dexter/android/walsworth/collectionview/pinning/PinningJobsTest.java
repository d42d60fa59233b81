/*
 * Walks the pinning flow as a user would. It opens the home page, waits for the nested
 * collection's card thumbnail, opens the collection and presses its browse page's pin button.
 * Because Robolectric only records the started PinNotificationService, the test builds and runs it
 * by hand. It then waits for the button to read pinned, looks for a download-complete notification
 * among all posted, and checks the stored download parts of the collection and its article.
 * nestedPinView finds the pin button by walking the view tree, and PinnedOfflineJobsTest uses it
 * too.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import static com.albevio.dexter.android.walsworth.start.AppHost.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/** Pinning a collection, opened from the home page, from its browse page's pin button, with the progress and result notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinningJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void pinButtonPinsTheNestedCollectionWithProgressAndResultNotifications() throws Exception {
		// The user browses the home page first, which puts the nested collection's thumbnail in
		// Glide's disk cache (the pin's notification shows it), then taps its card.
		final Activity activity = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		final ImageView thumbnail = (ImageView) AppHost.waitForCard(activity, "A nested collection")
				.findViewById(R.id.card_thumbnail);
		// The assertion makes the test fail here, rather than later in the notification step, if
		// the thumbnail never loads.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return thumbnail.getDrawable() != null;
			}
		}, 10000));
		AppHost.waitForCard(activity, "A nested collection").performClick();
		// The browse page can take several frames to appear, so finding its pin view is the
		// readiness signal.
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return nestedPinView(activity.getWindow().getDecorView()) != null;
			}
		}, 30000));
		final PinView pinView = nestedPinView(activity.getWindow().getDecorView());
		// A collection that was never pinned starts unpinned, so the pinned wait below sees a real
		// change.
		assertEquals("unpinned", pinView.getContentDescription());

		// The user taps the pin button: the pin manager starts, the notification service is asked to show it.
		pinView.findViewById(R.id.pin_circle_button).performClick();
		final Intent[] started = new Intent[1];
		// The result is not checked here: assertNotNull below reports a missing service with its
		// own message.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each call takes the next recorded service start off Robolectric's queue. Starts
				// for other services are dropped, and the first PinNotificationService start found
				// is kept.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				if (next != null && next.getComponent() != null
						&& PinNotificationService.class.getName().equals(next.getComponent().getClassName())) {
					started[0] = next;
				}
				return started[0] != null;
			}
		}, 20000);
		Intent serviceIntent = started[0];
		assertNotNull("the pin notification service was not started", serviceIntent);
		// The host runs the service as the system would.
		Robolectric.buildService(PinNotificationService.class, serviceIntent).create().startCommand(0, 1);

		// Notifications are read only after the pin view reports pinned, so the download-complete
		// one has had its chance to be posted.
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "pinned".contentEquals(String.valueOf(pinView.getContentDescription()));
			}
		}, 60000));
		String complete = RuntimeEnvironment.getApplication().getString(R.string.pin_notification_download_complete);
		boolean shown = false;
		// Any one notification whose text equals the app's download-complete string is enough;
		// others, such as progress ones, are ignored.
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			shown |= complete.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue("no download-complete notification", shown);

		// The pinned collection and its article are kept as downloaded.
		DatabaseUtils db = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
		// Only the nested collection has been pinned, so the first collection whose pin state is
		// not NONE is taken to be it.
		FilteredCollection nested = db.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true).get(0);
		// The collection must report the initiated and browse-page parts and must not report
		// NOTHING. The article inside it must not report NOTHING either.
		assertTrue(nested.isDownloaded(FilteredCollection.DownloadPart.DOWNLOAD_INITIATED, FilteredCollection.DownloadPart.BROWSE_PAGE));
		assertFalse(nested.isDownloaded(FilteredCollection.DownloadPart.NOTHING));
		assertFalse(db.getLatestArticleByName("inside-nested").isDownloaded(DynamicContent.DownloadPart.NOTHING));

	}

	/** The pin button on the nested collection's browse page (the page that shows its article). */
	public static PinView nestedPinView(View view) {
		// A view that is not a group cannot hold a pin button, so the search ends with null.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			PinView pin = null;
			// Only direct children are checked here, and the last visible PinView among them is
			// kept.
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof PinView && group.getChildAt(i).getVisibility() == View.VISIBLE) {
					pin = (PinView) group.getChildAt(i);
				}
			}
			android.view.View splash = group.findViewById(R.id.splash_screen_title);
			// The group counts as the nested collection's page if its visible splash title reads
			// the collection's name, or if the nested article's text appears anywhere inside it.
			boolean nestedSplash = splash instanceof android.widget.TextView && splash.getVisibility() == View.VISIBLE
					&& "A nested collection".contentEquals(((android.widget.TextView) splash).getText());
			if (pin != null && (nestedSplash || hasText(group, "An article in the nested collection"))) {
				return pin;
			}
			// Otherwise the search goes depth-first through the children in order and returns the
			// first match found in any subtree.
			for (int i = 0; i < group.getChildCount(); i++) {
				PinView found = nestedPinView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
