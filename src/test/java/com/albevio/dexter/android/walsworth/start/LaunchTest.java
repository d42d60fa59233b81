package com.albevio.dexter.android.walsworth.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/** The launch: the app starts against the content server and shows the top-level collection. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static ContentServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)),
				new File(ContentServer.DEFAULT_CONTENT_DIR));
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	@Test
	public void launcherShowsTheHomeBrowsePageWithItsCards() throws Exception {
		final Activity activity = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		boolean cards = AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(activity.getWindow().getDecorView(), CardView.class) >= 5;
			}
		}, 30000);
		assertTrue(AppHost.viewTree(activity), cards);
		assertNotNull(activity.findViewById(R.id.toolbar));
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertTrue(AppHost.viewTree(activity), AppHost.viewTree(activity).contains("An HTML article"));
	}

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
