/*
 * Gathers the object creation and system-service lookups that ProofingService needs behind one
 * injectable singleton. The service reaches the listener runnable, the notification builder, the
 * NSD manager and the notification manager only through these methods.
 */
package com.albevio.dexter.android.walsworth.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProofingUtils
{
	@Inject
	public ProofingUtils ( ) {
		super();
	}

	public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable ( final ServerSocket socket, final String deviceName ) {
		return new MDnsSocketListenerRunnable(socket, deviceName);
	}

	public NotificationCompat.Builder createNotificationBuilder ( final Context context ) {
		return new NotificationCompat.Builder(context);
	}

	public NsdManager getNsdManager ( final Context context ) {
		// The cast relies on NSD_SERVICE returning an NsdManager; each call looks the service up
		// again from the given context.
		return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	public NotificationManager getNotificationManager ( final Context context ) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
