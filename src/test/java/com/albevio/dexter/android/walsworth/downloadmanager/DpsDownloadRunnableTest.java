package com.albevio.dexter.android.walsworth.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpsDownloadRunnableTest {

	private static final byte[] BODY = "hello pinned world".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private HttpServer _server;
	private URL _url;

	private DpsDownloadTaskStatus _doneStatus;
	private Throwable _doneError;
	private final List<DpsDownloadTaskStatus> _done = new CopyOnWriteArrayList<DpsDownloadTaskStatus>();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 takes the system default.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/file.bin", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A positive length sends a fixed Content-Length of BODY's size, 18 bytes.
				exchange.sendResponseHeaders(200, BODY.length);
				OutputStream out = exchange.getResponseBody();
				out.write(BODY);
				out.close();
			}
		});
		_server.start();
		// Built from the port the server actually bound.
		_url = new URL("http://127.0.0.1:" + _server.getAddress().getPort() + "/file.bin");
	}

	@After
	public void stopServer() {
		_server.stop(0);
	}

	private DpsDownloadTask download(File temp, File to, String md5) {
		DpsDownloadRunnable runnable = new DpsDownloadRunnable(null, _url, temp, to, md5, null, null, null, false,
				new OkHttpClient(), null);
		// The task is made before run() so its response is attached when the run reports back.
		DpsDownloadTask task = new DpsDownloadTask(runnable, response());
		runnable.run();
		return task;
	}

	private IDpsDownloadTaskResponse response() {
		return new IDpsDownloadTaskResponse() {
			@Override
			public void onTaskStarted(DpsDownloadTask downloadTask) {
			}

			@Override
			public void onTaskProgress(DpsDownloadTask downloadTask, long downloaded, long contentLength) {
			}

			@Override
			public void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable error) {
				// The two fields hold the last outcome; _done keeps every status in the order the
				// callbacks came.
				_doneStatus = status;
				_doneError = error;
				_done.add(status);
			}
		};
	}

	@Test
	public void md5MismatchFailsAndLeavesNoFile() throws Exception {
		File temp = new File(_folder.getRoot(), "temp/file.bin");
		File to = new File(_folder.getRoot(), "dest/file.bin");

		download(temp, to, "00000000000000000000000000000000");

		assertEquals(DpsDownloadTaskStatus.FAILED, _doneStatus);
		assertTrue(_doneError instanceof DistributionException);
		assertEquals(ViewerExceptionCode.INVALID_MD5, ((DistributionException) _doneError).getErrorCode());
		assertFalse(to.exists());
		assertFalse(temp.exists());
	}

	@Test
	public void matchingMd5MovesTheFileToItsPlace() throws Exception {
		File temp = new File(_folder.getRoot(), "temp/file.bin");
		File to = new File(_folder.getRoot(), "dest/file.bin");
		String md5 = md5Hex(BODY);

		// The digest is passed upper-case, so this test needs the comparison to ignore case to
		// reach SUCCEEDED.
		download(temp, to, md5.toUpperCase());

		assertEquals(DpsDownloadTaskStatus.SUCCEEDED, _doneStatus);
		assertNull(_doneError);
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
		assertFalse(temp.exists());
	}

	@Test
	@Config(application = MainApplication.class)
	public void aPauseAndResumeBeforeTheStoppedRunEndsStillSucceeds() throws Exception {
		// The first half comes at once, the rest a second later, so the paused run is still
		// waiting for it when the resumed one starts.
		final byte[] body = new byte[64 * 1024];
		Arrays.fill(body, (byte) 'x');
		// Sends 32 KiB of the 64 KiB body and flushes it, sleeps 1 s, then sends the other 32 KiB.
		_server.createContext("/slow.bin", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, body.length / 2);
				out.flush();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				out.write(body, body.length / 2, body.length / 2);
				out.close();
			}
		});
		final File temp = new File(_folder.getRoot(), "temp/slow.bin");
		File to = new File(_folder.getRoot(), "dest/slow.bin");
		DpsDownloadTask task = MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class)
				.createDownload(new URL(_url, "/slow.bin"), temp, to, md5Hex(body), null, null, null, false, response());
		task.start();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the temp file to reach 32768 bytes, so the pause lands in the
		// middle of the download.
		while (temp.length() < body.length / 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		task.pause();
		task.resume();
		end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for two callbacks, one from the paused run and one from the resumed
		// one.
		while (_done.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// A further 2 s, so a late third callback would still show up in _done and fail the check
		// below.
		Thread.sleep(2000);

		assertEquals(Arrays.asList(DpsDownloadTaskStatus.PAUSED, DpsDownloadTaskStatus.SUCCEEDED), _done);
		assertArrayEquals(body, Files.readAllBytes(to.toPath()));
	}

	private static String md5Hex(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		// b & 0xff turns each signed byte into 0..255 before formatting, giving two lower-case hex
		// digits per byte and 32 characters in all.
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
