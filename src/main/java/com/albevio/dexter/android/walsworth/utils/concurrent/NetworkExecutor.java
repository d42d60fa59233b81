/*
 * Runs submitted tasks on a pool of at most five threads and holds the rest in an unbounded
 * first-in-first-out queue; execute only forwards there.
 */
package com.albevio.dexter.android.walsworth.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Thread pool for network calls.
 *
 */
@Singleton
public class NetworkExecutor implements Executor {

	private ThreadPoolExecutor _instance;

	@Inject
	public NetworkExecutor() {
		// Because the queue is unbounded, the pool never grows past its five core threads, and an
		// idle thread ends after one second.
		_instance = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			ThreadUtils.getNamedThreadFactory("NetworkExecutor"));

		// Let the core threads time out
		_instance.allowCoreThreadTimeOut(true);
	}

	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}
}
