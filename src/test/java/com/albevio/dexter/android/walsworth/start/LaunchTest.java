/*
 * Launches the collection screen under Robolectric with the launcher intent, against the example
 * content server that the base class starts. It then idles the main looper until enough browse
 * cards show, and checks the toolbar, the drawer and one known text on screen.
 */
package com.albevio.dexter.android.walsworth.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The launch: the app starts against the content server and shows the top-level collection. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ExampleServerTest {

	@Test
	public void launcherShowsTheHomeBrowsePageWithItsCards() throws Exception {
		// The 100 ms timeout bounds only the first settle inside AppHost.start; the real wait is
		// the 30-second poll below.
		final Activity activity = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		boolean cards = AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(activity.getWindow().getDecorView(), CardView.class) >= 5;
			}
		}, 30000);
		// The view tree is the failure message, so a failing run prints what the screen held.
		assertTrue(AppHost.viewTree(activity), cards);
		assertNotNull(activity.findViewById(R.id.toolbar));
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertTrue(AppHost.viewTree(activity), AppHost.viewTree(activity).contains("An HTML article"));
	}

	/**
	 * Counts visible views of the type, the root included. Visibility gates only the count for
	 * each view itself, so the children of a hidden group are still searched and counted.
	 */
	static int count(View view, Class<?> type) {
		int n = type.isInstance(view) && view.getVisibility() == View.VISIBLE ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += count(((ViewGroup) view).getChildAt(i), type);
			}
		}
		return n;
	}
}
