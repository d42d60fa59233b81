package com.albevio.dexter.android.walsworth.start;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;

import contentserver.ContentServer;

/**
 * Base of the job tests: the content server serves the example publication on the port of the
 * app's settings while the test class runs; the app's "process" is ended before.
 */
public abstract class ExampleServerTest {

	protected static ContentServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		AppHost.endProcess();
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)),
				new File(ContentServer.DEFAULT_CONTENT_DIR));
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}
}
