package com.albevio.dexter.android.walsworth.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

import contentserver.ContentServer;

/**
 * Starts the content server on this machine with the example publication, then the app under
 * Robolectric through {@link StartScreen}.
 */
public final class Start {

	public static void main(String[] args) throws Exception {
		int port = ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE));
		File content = new File(ContentServer.DEFAULT_CONTENT_DIR);
		ContentServer server = ContentServer.start(port, content);
		try {
			Result result = new JUnitCore().run(StartScreen.class);
			for (Failure failure : result.getFailures()) {
				System.out.println(failure.getTrace());
			}
			System.exit(result.wasSuccessful() ? 0 : 1);
		} finally {
			server.stop();
		}
	}
}
