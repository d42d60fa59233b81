/*
 * Runs as a foreground Android service that advertises this device over DNS-SD and answers simple
 * socket queries. Start intents drive it. ENABLE opens a server socket on a free port, hands it to
 * a listener runnable on the background executor and registers the port. DISABLE unregisters,
 * closes the socket and stops the service. The two progress actions toggle an indeterminate bar on
 * the ongoing notification. _registrationListener doubles as the running flag, so a repeated start
 * or stop is ignored with a warning.
 */
package com.albevio.dexter.android.walsworth.proofing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service
{
	/**
	 * Read when the class is initialised, so the application context must exist before this class
	 * is first loaded.
	 */
	static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
	static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

	private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    @Inject
	static ProofingUtils _proofingUtils;

	@Inject
	BackgroundExecutor _executor;
	@Inject
	DeviceUtils _deviceUtils;

	private NotificationCompat.Builder _notificationBuilder = null;
	private NsdManager.RegistrationListener _registrationListener = null;
	private ServerSocket _serverSocket = null;
	private final String _deviceName;

    public ProofingService() {
        super();
        // Injection must happen before the next line, which reads _deviceUtils; the device name is
        // then fixed for the service's life.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _deviceName = _deviceUtils.getDeviceReadableName();
    }

	@Override
	public void onCreate ( ) {
		super.onCreate();

		DpsLog.i ( DpsLogCategory.PROOFING, "Proofing service %d created.", hashCode() );

		_notificationBuilder = _proofingUtils.createNotificationBuilder(this);
		_notificationBuilder.setOngoing(true);
		_notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
		_notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));
		_notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		_notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
		_notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0));

		// The progress actions reuse the same id, so their notify calls replace this foreground
		// notification instead of adding a new one.
		startForeground(40083, _notificationBuilder.build());
	}

	@Override
	public void onDestroy ( ) {
		if ( null != _registrationListener ) {
			// After DISABLE_PROOFING the listener is already null, so this only runs when the
			// service is destroyed while still advertising.
			stopMDnsService();
		}
		super.onDestroy();
	}

    private void startMDnsService ( ) {
		if ( null != _registrationListener ) {
			DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
			return;
		}

		try {
			// Port 0 lets the system pick a free port, which is then read back and advertised.
			final ServerSocket serverSocket = new ServerSocket(0);
			_serverSocket = serverSocket;
			final int listenerPort = serverSocket.getLocalPort();

			final Runnable listenerRunnable = _proofingUtils.createMDnsSocketListenerRunnable(serverSocket, _deviceName);

			_executor.execute(listenerRunnable);
			// If the socket constructor throws, this is skipped and _registrationListener stays
			// null, so a later ENABLE can retry.
			_registrationListener = startMDnsService(listenerPort);
		} catch ( IOException e ) {
			DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
		}
	}

	/**
	 * Registers the port under a fixed name and HTTP-over-TCP type. The returned listener is the
	 * handle unregisterService needs later, and its callbacks only log the outcome.
	 */
	private NsdManager.RegistrationListener startMDnsService ( final int listenerPort ) {

		final NsdServiceInfo serviceInfo = new NsdServiceInfo();
		serviceInfo.setServiceName("DPS Preflight");
		serviceInfo.setServiceType("_http._tcp.");
		serviceInfo.setPort(listenerPort);

		final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode ) {
				DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode ) {
				DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
			}

			@Override
			public void onServiceRegistered(NsdServiceInfo serviceInfo ) {
				DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo ) {
				DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
			}
		};

		_proofingUtils.getNsdManager(this).registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
		return registrationListener;
	}

	private void stopMDnsService ( ) {
		if ( null == _registrationListener ) {
			DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
			return;
		}

		final NsdManager manager = _proofingUtils.getNsdManager(this);
		manager.unregisterService(_registrationListener);
		// Clearing the listener here lets a later ENABLE start again even if closing the socket
		// fails.
		_registrationListener = null;

		if ( null != _serverSocket ) {
			try {
				// Closing the server socket makes the listener runnable's accept throw, ending its
				// loop.
				_serverSocket.close();
			} catch ( IOException e ) {
				DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close mDNS listener socket");
			}
			_serverSocket = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent ) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, int startId ) {
		final String action = intent.getAction();
		DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", hashCode(), action);

		if ( "dps.action.ENABLE_PROOFING".equals(action) ) {
			startMDnsService();
		} else if ( "dps.action.DISABLE_PROOFING".equals(action) ) {
			stopMDnsService();
			stopSelf();
		} else if ( "dps.action.ENABLE_PROOFING_PROGRESS".equals(action) ) {
			// With max 0 and indeterminate set, the bar shows ongoing activity with no percentage.
			_notificationBuilder.setProgress(0, 0, true);
			final NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
			notificationManager.notify(40083, _notificationBuilder.build());
		} else if ( "dps.action.DISABLE_PROOFING_PROGRESS".equals(action) ) {
			// Max 0 with indeterminate off removes the progress bar from the notification.
			_notificationBuilder.setProgress(0, 0, false);
			final NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
			notificationManager.notify(40083, _notificationBuilder.build());
		} else {
			DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
		}

		// If the system kills the service, it is not recreated unless start intents are pending.
		return Service.START_NOT_STICKY;
	}
}
