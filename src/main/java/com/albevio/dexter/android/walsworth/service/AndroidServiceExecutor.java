/*
 * Runs submitted tasks on a bound Android service, or queues them and binds to that service when
 * it is not yet available. execute and connectToAndroidService both lock the executor, so the
 * _service check, the queueing and the _connecting flag change together. Each task handed to the
 * service stays in _runningTasks until its run ends, whether it returns or throws.
 */
package com.albevio.dexter.android.walsworth.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor {

    private Context _context;
    private ServiceConnection _serviceConnection;
    private AndroidService _service;
    private Set<Runnable> _runningTasks;
    private BlockingQueue<Runnable> _queue;
    /**
     * Set once a bind request succeeds, so tasks queued later do not issue another bindService
     * call.
     */
    private boolean _connecting;

    @Override
    public synchronized void execute(Runnable runnable) {
        if (_service != null) {
            final Runnable task = runnable;
            _runningTasks.add(task);
            _service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Locks the outer executor, the same monitor execute uses, because this
                        // wrapper runs on the service's executor thread.
                        synchronized (AndroidServiceExecutor.this) {
                            _runningTasks.remove(task);
                        }
                    }
                }
            });
        } else {
            _queue.add(runnable);
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {
        if (_service == null) {
            boolean success = _context.bindService(new Intent(_context,
                    AndroidService.class), _serviceConnection,
                    Service.BIND_AUTO_CREATE);
            // The runnable has already been queued, so a failed bind throws to the caller of
            // execute with that task still in _queue.
            if (!success) {
                throw new IllegalStateException(
                        "Unable to bind to background service!");
            }
            _connecting = true;
        }
    }

    public static final class AndroidService extends Service {

        public class Binder extends android.os.Binder {

        }

        private Binder _binder;
        private Executor _executor;

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable command) {
            _executor.execute(command);
        }
    }


}
