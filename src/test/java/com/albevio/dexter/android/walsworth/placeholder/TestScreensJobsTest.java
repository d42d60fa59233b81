/*
 * Drives the test screens under Robolectric. It starts TestService with the FILL_SCREEN action,
 * reads the notification the service posts and opens TestActivity from that notification's content
 * intent. On that screen it ticks a second setting, replays by hand the service start the screen
 * requests, and checks that the rebuilt notification keeps FILL_SCREEN as its title and lists
 * SKIP_COLLECTION_BROWSE_PAGE as its only text line. It then types a URL on the example content
 * server into the screen's first EditText, presses Start, waits for "Done: " in the view tree and
 * compares the cached download byte for byte with the served file.
 */
package com.albevio.dexter.android.walsworth.placeholder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test screens: a test setting sent to TestService shows in its notification, which opens
 * TestActivity; its settings list toggles another one into the notification, and its download
 * test fetches a file from the content server through DpsDownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class TestScreensJobsTest extends ExampleServerTest {

	@Test
	public void notificationOpensTestScreenWhoseSettingsAndDownloadWork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// as "am startservice -a FILL_SCREEN" would
		ServiceController<TestService> service = Robolectric.buildService(TestService.class,
				new Intent(app, TestService.class).setAction("FILL_SCREEN")).create().startCommand(0, 1);
		// notification() fails the test at once if the service posted nothing under the expected
		// id.
		Notification notification = notification();
		assertEquals("FILL_SCREEN", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The saved intent inside the PendingIntent is what a tap would deliver, so starting the
		// activity from it tests the notification's real target.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TestActivity.class.getName(), open.getComponent().getClassName());
		final TestActivity activity = AppHost.start(TestActivity.class, open, 100).get();

		CheckBox fillScreen = checkBox(activity.getWindow().getDecorView(), "FILL_SCREEN");
		// FILL_SCREEN was turned on through the service, so the screen must already show its box
		// ticked.
		assertTrue(fillScreen.isChecked());
		checkBox(activity.getWindow().getDecorView(), "SKIP_COLLECTION_BROWSE_PAGE").performClick();
		// the screen asks the service to rebuild its notification
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(TestService.class.getName(), update.getComponent().getClassName());
		service.withIntent(update).startCommand(0, 2);
		notification = notification();
		assertEquals("FILL_SCREEN", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The newly ticked setting appears as a text line, while the title still names the setting
		// first sent.
		CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertNotNull(lines);
		assertEquals("[SKIP_COLLECTION_BROWSE_PAGE]", Arrays.toString(lines));

		// the download test
		final File served = new File(ContentServer.DEFAULT_CONTENT_DIR, "example/images/logo.png");
		// With a null text, find returns the first EditText in depth-first order, whatever it
		// holds.
		EditText url = (EditText) find(activity.getWindow().getDecorView(), EditText.class, null);
		// The request path must make the server return the same file as served, whose length and
		// bytes are checked below.
		url.setText(_server.getBaseUrl() + "/edge/publication/example/images/logo.png");
		find(activity.getWindow().getDecorView(), Button.class, "Start").performClick();
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHost.viewTree(activity).contains("Done: ");
			}
		}, 30000));
		String tree = AppHost.viewTree(activity);
		// The success line carries the byte count; for example, a 3000-byte logo gives "Done:
		// Succeeded, 3000 bytes".
		assertTrue(tree, tree.contains("Done: Succeeded, " + served.length() + " bytes"));
		// The download is written to test_download in the activity's cache directory.
		assertArrayEquals(Files.readAllBytes(served.toPath()),
				Files.readAllBytes(new File(activity.getCacheDir(), "test_download").toPath()));
		assertFalse(tree.contains("Invalid URL"));
	}

	/**
	 * Reads the test notification by its fixed id from the shadowed NotificationManager.
	 */
	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(7357);
		assertNotNull("no test notification", notification);
		return notification;
	}

	private static CheckBox checkBox(View root, String label) {
		return (CheckBox) find(root, CheckBox.class, label);
	}

	/**
	 * Searches depth first and returns the first view that is an instance of type and, when text
	 * is not null, whose text equals it exactly; returns null when nothing matches. The cast to
	 * TextView holds for the types passed here, since CheckBox, Button and EditText all extend it.
	 */
	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
