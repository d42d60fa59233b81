/*
 * Runs each submitted task on a cached thread pool whose threads are named with the
 * BackgroundExecutor prefix; execute only forwards to that pool.
 */
package com.albevio.dexter.android.walsworth.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Executor for background tasks, backed by a cached thread pool.
 *
 */
@Singleton
public class BackgroundExecutor implements Executor {

	/**
	 * A cached pool reuses idle threads and otherwise starts new ones, so running tasks are not
	 * capped.
	 */
	private Executor _instance =
		Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

	@Inject
	public BackgroundExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}
}
