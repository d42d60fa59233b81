/*
 * Serves a small line-based protocol on a server socket, one client at a time. It reads a command
 * line and answers "getAccount" with the current user's ID from the shared auth manager, or
 * "getDeviceName" with the name given at construction. The loop keeps accepting until the owner
 * closes the server socket, which makes a blocked accept throw and ends run.
 */
package com.albevio.dexter.android.walsworth.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class MDnsSocketListenerRunnable implements Runnable
{
	private final String _deviceName;
	private final ServerSocket _socket;
    private final AdobeUXAuthManager _uxAuthManager;

	public MDnsSocketListenerRunnable ( final ServerSocket socket, final String deviceName ) {
		super();

        _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
		_socket = socket;
		_deviceName = deviceName;
	}

	@Override
	public void run() {
		while ( !_socket.isClosed() ) {
			DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());
			BufferedReader reader = null;
			PrintWriter writer = null;
			try {
				// Blocks until a client connects. If _socket is closed from another thread, this
				// throws; the outer catch logs it and the while check then exits.
				final Socket socket = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", socket);

				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Autoflush is on, so each println reaches the client without an explicit flush.
				writer = new PrintWriter(socket.getOutputStream(), true);
				while ( !socket.isClosed() ) {
					try {
						final String inputCommand = reader.readLine();
						if ( null == inputCommand ) {
							DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
							socket.close();
							// The continue re-tests the loop condition, which is now false, so the
							// connection ends.
							continue;
						}

						final String response;
						switch ( inputCommand ) {
							case "getAccount":
								response = _uxAuthManager.getUserProfile().getAdobeID();
								DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", response);
								writer.println(response);
								break;

							case "getDeviceName":
								response = _deviceName;
								DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", response);
								writer.println(response);
								break;

							// Unknown commands get no reply at all; the client only sees the
							// connection close.
							default:
								DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", inputCommand);
								break;
						}
					} catch ( IOException e ) {
						DpsLog.e(DpsLogCategory.PROOFING, e);
					} finally {
						// This runs after every command, so each connection answers at most one
						// line before it is closed.
						if ( !socket.isClosed() ) {
							socket.close();
						}
					}
				}
			} catch ( IOException e ) {
				DpsLog.e(DpsLogCategory.PROOFING, e);
			} finally {
				if ( null != reader ) {
					try {
						reader.close();
					} catch ( IOException e ) {
						DpsLog.e(DpsLogCategory.PROOFING, e);
					}
				}
				if ( null != writer ) {
					writer.close();
				}
			}
		}
		DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
	}
}
