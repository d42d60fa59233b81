/*
 * Runs the app against a ContentServer started once for the class and stopped after all its tests.
 * The test reads the delivery endpoint and project id from the app's SettingsService, then
 * refreshes the current publication on a worker thread. Last, it checks the entity href template,
 * the push endpoint and the edge auth token that the refreshed publication holds.
 */
package contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The app, as R.raw.application_settings points it, against the content server on its port:
 * the configuration request and the refresh of the publication entity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAgainstContentServerTest {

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
	public void appReadsItsEndpointsAndRefreshesThePublication() throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		SettingsService settings = app.getApplicationGraph().get(SettingsService.class);
		assertEquals(_server.getBaseUrl() + "/edge", settings.getDeliveryEndpoint());
		assertEquals("example", settings.getProjectId());

		// Operations are created and awaited off the main thread, as the app does.
		Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				EntityRefreshOperation refresh = MainApplication.getPublication().getCurrent().refresh();
				// Blocks the worker thread; the outer get bounds the whole wait at 30 seconds and
				// rethrows any failure from call wrapped in an ExecutionException.
				refresh.waitForCompletion();
				return null;
			}
		}).get(30, TimeUnit.SECONDS);

		// getCurrent() is read again after the wait, so the checks see the publication that is
		// current once the refresh has finished.
		Publication refreshed = MainApplication.getPublication().getCurrent();
		// The template keeps its placeholders; it is stored as served, not expanded.
		assertEquals("/publication/example/{entityType}/{entityName}", refreshed.getGetEntityHref());
		assertEquals(_server.getBaseUrl() + "/push/register", refreshed.getPushEndpointHref());
		assertTrue(refreshed.getEdgeAuthToken() != null);
	}
}
