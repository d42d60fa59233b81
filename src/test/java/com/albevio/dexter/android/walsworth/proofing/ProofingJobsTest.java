package com.albevio.dexter.android.walsworth.proofing;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.preflightview.PreflightJobsTest;
import com.albevio.dexter.android.walsworth.preflightview.PreflightLoginActivity;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Proofing in the preview build: once signed in, ProofingService started by its intent registers
 * over NSD, and a client on this machine asks its socket for the account and the device name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreflightJobsTest.PreflightBuild.class)
public class ProofingJobsTest extends ExampleServerTest {

	@Test
	public void registeredServiceAnswersAccountAndDeviceNameToEachClient() throws Exception {
		// Sign-in comes first; the account the socket reports below is the signed-in user's.
		PreflightLoginActivity login = AppHost.start(PreflightLoginActivity.class, new Intent(), 100).get();
		login.findViewById(R.id.button_sign_in).performClick();
		ShadowLooper.idleMainLooper();

		Intent enable = new Intent(RuntimeEnvironment.getApplication(), ProofingService.class)
				.setAction("dps.action.ENABLE_PROOFING");
		ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class, enable)
				.create().startCommand(0, 1);
		try {
			NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
			NsdServiceInfo wanted = new NsdServiceInfo();
			wanted.setServiceName("DPS Preflight");
			wanted.setServiceType("_http._tcp.");
			// The lookup matches the name and type set above; null means the service never
			// registered.
			NsdManager.RegistrationListener listener = shadowOf(nsd).getRegistrationListener(wanted);
			assertNotNull("not registered over NSD", listener);
			// A port above 0 shows that the registration names a real listening port.
			int port = shadowOf(nsd).getRegisteredServiceInfo(listener).getPort();
			assertTrue(port > 0);

			// one command a connection, as often as a client asks
			assertEquals("preflight.user@example.com", ask(port, "getAccount"));
			// The expected name comes from the app's own DeviceUtils rather than a fixed string,
			// so it matches whatever this host reports.
			String deviceName = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class)
					.getDeviceReadableName();
			assertEquals(deviceName, ask(port, "getDeviceName"));
			assertEquals("preflight.user@example.com", ask(port, "getAccount"));

			// disabling closes the port, once the listener thread has left accept()
			service.get().onStartCommand(new Intent("dps.action.DISABLE_PROOFING"), 0, 2);
			// Each round tries to connect: a ConnectException means the port is closed and ends
			// the loop, while a connection that still succeeds is closed at once and retried after
			// 50 ms, for at most 5000 ms.
			for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
				try {
					new Socket("127.0.0.1", port).close();
				} catch (ConnectException expected) {
					break;
				}
				if (System.currentTimeMillis() > end) {
					fail("still listening after DISABLE_PROOFING");
				}
			}
		} finally {
			// Destroying in finally keeps a failed case from leaving the service running into
			// later tests.
			service.destroy();
		}
	}

	/**
	 * The 10-second read timeout makes a silent service fail the ask instead of hanging it.
	 * println with autoflush sends the command with its line end, readLine returns null if the
	 * service closes without answering, and try-with-resources closes the socket after one
	 * command.
	 */
	private static String ask(int port, String command) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			new PrintWriter(socket.getOutputStream(), true).println(command);
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}
}
