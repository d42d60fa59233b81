/*
 * Robolectric test that opens settings from the home drawer and checks the version summary, the
 * privacy-policy view intent, the acknowledgements text and that an analytics opt-out survives a
 * new start of the home activity. Robolectric only records started activities, so each recorded
 * intent is built into a real activity with Robolectric.buildActivity. Rows are tapped through
 * click, which clicks the list row bound to a given preference.
 */
package com.albevio.dexter.android.walsworth.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Settings opened from the drawer: privacy policy, acknowledgements, analytics opt-in kept, version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends ExampleServerTest {

	/**
	 * Ends the app's process after each test so its statics start fresh next time.
	 */
	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void settingsFromTheDrawer() throws Exception {
		final Activity home = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		final String settingsLabel = home.getString(R.string.menu_settings);
		((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(android.support.v4.view.GravityCompat.START);
		assertTrue(AppHost.viewTree(home), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(home.findViewById(R.id.drawer_list), settingsLabel) != null;
			}
		}, 30000));
		findText(home.findViewById(R.id.drawer_list), settingsLabel).performClick();
		// A one-element array lets the anonymous callable hand the intent back out.
		final Intent[] started = new Intent[1];
		// Idles until the drawer click has recorded an activity start; the outcome is asserted
		// just below rather than here.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(home).getNextStartedActivity();
				return started[0] != null;
			}
		}, 5000);
		Intent settingsIntent = started[0];
		assertNotNull("Settings did not open", settingsIntent);
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

		// Builds the settings activity from the recorded intent, since the recorded start launched
		// nothing.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// The condition is never true, so this simply idles for the whole budget of 200, letting
		// the preference list fill.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, 200);

		// Version
		assertEquals("1.0", String.valueOf(fragment.findPreference(settings.getString(R.string.pref_version)).getSummary()));

		// Privacy policy opens the publisher's page.
		click(fragment, settings.getString(R.string.pref_privacy_policy));
		// getNextStartedActivity consumes the recorded intent, so the next call returns only a
		// later start.
		Intent privacy = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("https://www.example.com/privacy", privacy.getDataString());

		// Acknowledgements show the bundled notices.
		click(fragment, settings.getString(R.string.pref_acknowledgement));
		Intent ack = shadowOf(settings).getNextStartedActivity();
		assertEquals(AcknowledgementActivity.class.getName(), ack.getComponent().getClassName());
		Activity acknowledgements = Robolectric.buildActivity(AcknowledgementActivity.class, ack).setup().get();
		assertTrue(String.valueOf(((TextView) acknowledgements.findViewById(R.id.text_view)).getText()).contains("Open-source notices"));

		// Analytics opt-out is kept: the app's next start restores it.
		CheckBoxPreference analytics = (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.pref_track_usage));
		assertTrue(analytics.isChecked());
		// Clicking the checkbox row toggles it; the tracker must then report opted out.
		click(fragment, settings.getString(R.string.pref_track_usage));
		assertFalse(analytics.isChecked());
		AnalyticsTracker tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);
		assertFalse(tracker.isOptedIn());
		// A new home start must not switch analytics back on.
		AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100);
		assertFalse("analytics opt-out was lost on the next start", tracker.isOptedIn());
		// A new settings screen reads the stored value and shows the box unchecked.
		Activity again = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		PreferenceFragment fragment2 = (PreferenceFragment) again.getFragmentManager().findFragmentById(android.R.id.content);
		assertFalse(((CheckBoxPreference) fragment2.findPreference(settings.getString(R.string.pref_track_usage))).isChecked());
	}

	/** Taps the row of the preference with this key in the settings list. */
	public static void click(PreferenceFragment fragment, String key) {
		// Finds the row whose adapter item is this very Preference object and clicks it through
		// the list, which invokes the preference's click handling; with no such row it fails with
		// an AssertionError.
		Preference preference = fragment.findPreference(key);
		assertNotNull(key, preference);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/**
	 * Tolerates a null view, compares with contentEquals so no string copy is needed, and does not
	 * require the view to be clickable.
	 */
	static View findText(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
