package com.albevio.dexter.android.walsworth.operation.purge;

import static com.albevio.dexter.android.walsworth.start.AppHost.card;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.res.Resources;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinView;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinningJobsTest;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Purge: the app starts with application settings whose cache threshold is tiny (the settings file
 * the app reads is changed, nothing else); once the cache is over it, PurgeManager removes the
 * downloaded content that is not pinned and keeps what is pinned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurgeJobsTest.TinyCacheSettings.class)
public class PurgeJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void overTheThresholdUnpinnedContentIsPurgedAndPinnedContentKept() throws Exception {
		// The nested collection (its own article and the HTML article) is pinned.
		final Activity activity = AppHost.start(CollectionActivity.class,
				AppHost.intentFor("navto://collection/nested?openTo=browsePage"), 100).get();
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PinningJobsTest.nestedPinView(activity.getWindow().getDecorView()) != null
						&& card(activity.getWindow().getDecorView(), "An HTML article") != null;
			}
		}, 30000));
		final PinView pin = PinningJobsTest.nestedPinView(activity.getWindow().getDecorView());
		pin.findViewById(R.id.pin_circle_button).performClick();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "pinned".contentEquals(String.valueOf(pin.getContentDescription()));
			}
		}, 60000));

		// Reading the HTML article from home downloads its neighbours, which are not pinned.
		card(activity.getWindow().getDecorView(), "An HTML article").performClick();
		final File fixedLayout = filesOf("fixed-layout");
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(fixedLayout, "manifest.xml").isFile();
			}
		}, 30000));
		// Once the user leaves the article, the cache is over its threshold: the unpinned content goes.
		activity.onBackPressed();
		final File pdf = filesOf("pdf-article");
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !fixedLayout.exists() && !pdf.exists();
			}
		}, 30000));
		assertTrue(new File(filesOf("html-article"), "index.html").isFile());
		assertTrue(new File(filesOf("inside-nested"), "index.html").isFile());
	}

	/** The folder of an article's downloaded files. */
	static File filesOf(String articleName) {
		DatabaseUtils db = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
		return new File(MainApplication.getAppContext().getExternalFilesDir(null),
				db.getLatestArticleByName(articleName).getLocalStorageId());
	}

	/** The app's res/raw/application_settings as shipped, with CachePurgeThreshold and CachePurgeAmount at 1 KB. */
	@Implements(Resources.class)
	public static class TinyCacheSettings extends ShadowResources {
		@RealObject
		private Resources _real;

		@Implementation
		protected InputStream openRawResource(int id) throws IOException {
			InputStream in = reflector(ResourcesDirect.class, _real).openRawResource(id);
			if (id != R.raw.application_settings) {
				return in;
			}
			String xml = IOUtils.toString(in, StandardCharsets.UTF_8)
					.replaceFirst("<CachePurgeThreshold>\\d+<", "<CachePurgeThreshold>1024<")
					.replaceFirst("<CachePurgeAmount>\\d+<", "<CachePurgeAmount>1024<");
			in.close();
			return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	@ForType(Resources.class)
	interface ResourcesDirect {
		@Direct
		InputStream openRawResource(int id);
	}
}
