/*
 * Forces PushEnabled on through reflection on SettingsService's private _settings map and clears
 * the cached _isPushEnabled, then checks that isPushEnabled reads true. Starting
 * CollectionActivity queues a RegistrationIntentService start, which the test runs by hand; the
 * example server must then hold one registration with a non-empty deviceToken. Messages are passed
 * straight to DpsFcmListenerService.onMessageReceived, and the posted notifications are searched
 * by their text. Each tap intent must open CollectionActivity marked as coming from push and carry
 * its own message. Finally the activity is destroyed and registration is run again, which must add
 * a second registration.
 */
package com.albevio.dexter.android.walsworth.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/** Push: with PushEnabled the token is registered with the server; a message becomes a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		// Runs after the test whatever its outcome.
		AppHost.endProcess();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void registrationAndAMessage() throws Exception {
		// PushEnabled, as application_settings would say it.
		SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
		// The setting is written into the private map with the text value "true", the form
		// application_settings would give.
		Field map = SettingsService.class.getDeclaredField("_settings");
		map.setAccessible(true);
		((Map<String, Object>) map.get(settings)).put("PushEnabled", "true");
		// The cached field is set to null, so the isPushEnabled check below recomputes from the
		// map instead of returning a value cached earlier.
		Field cached = SettingsService.class.getDeclaredField("_isPushEnabled");
		cached.setAccessible(true);
		cached.set(settings, null);
		assertTrue(settings.isPushEnabled());

		ActivityController<CollectionActivity> app = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 3000);
		Intent registration = null;
		// Drains every service start the app queued and keeps the last RegistrationIntentService
		// intent, skipping the others.
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			if (RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())) {
				registration = i;
			}
		}
		assertNotNull("registration was not started", registration);
		// Robolectric does not run intent services by itself; handleIntent runs the registration
		// on the test thread.
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
		assertEquals(1, _server.getPushRegistrations().size());
		assertFalse(_server.getPushRegistrations().get(0).get("deviceToken").isEmpty());

		// A message arrives.
		DpsFcmListenerService listener = Robolectric.buildService(DpsFcmListenerService.class).create().get();
		listener.onMessageReceived(new RemoteMessage.Builder("app").addData("message", "A new issue is out").build());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		// Keeps the last posted notification whose text is the message.
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if ("A new issue is out".contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				shown = n;
			}
		}
		assertNotNull("no push notification", shown);
		Intent target = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(CollectionActivity.class.getName(), target.getComponent().getClassName());
		// The source extra tells CollectionActivity that it was opened from a push.
		assertEquals(DpsFcmListenerService.PUSH, target.getStringExtra(DpsFcmListenerService.INTENT_SOURCE));

		// A second message opens the app with its own data.
		listener.onMessageReceived(new RemoteMessage.Builder("app").addData("message", "Another issue is out").build());
		// shown is reused: if no notification has the second text, it still holds the first one
		// and the data check below fails.
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if ("Another issue is out".contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				shown = n;
			}
		}
		// The second notification's intent must carry its own message under "message", not the
		// first one's.
		assertEquals("Another issue is out", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("message"));

		// With no activity left, a refreshed token is registered all the same.
		app.pause().stop().destroy();
		// Replays the same registration intent; the server's count must go from 1 to 2.
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
		assertEquals(2, _server.getPushRegistrations().size());
	}
}
