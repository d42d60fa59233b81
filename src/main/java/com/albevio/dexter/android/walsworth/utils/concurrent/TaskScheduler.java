package com.albevio.dexter.android.walsworth.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Maps runnables to an underlying execution engine.  Allows you to pause / resume / cancel jobs at will.
 * You cannot pause an already executing job, but you can prevent subsequent jobs from being executed.
 *
 * Additionally, you can specify the number of concurrent jobs to allow to execute concurrently.
 *
 */
public class TaskScheduler<T extends Runnable> {

	private final TaskQueue<T> _queue;
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;

	private final Set<T> _runningTasks = new LinkedHashSet<T>();
	private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

	public TaskScheduler(Executor executor, TaskQueue<T> taskQueue, int maxSimultaneousTasks) {
		// A limit below 1 would leave every task queued forever.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}

		_executor = executor;
		_queue = taskQueue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(final T task) {
		if (hasCapacityToRun() && !_isPaused) {
			// State is recorded before execute, because a direct executor may finish the task and
			// call onTaskComplete before execute returns.
			final ListenableFutureTask<Void> wrapper = wrap(task);
			_taskToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			_executor.execute(wrapper);
		} else {
			_queue.add(task);
		}
	}

	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			// Starts queued tasks until the limit is reached; the rest start as running tasks complete.
			T runnable;
			while (!_isPaused && hasCapacityToRun() && (runnable = _queue.poll()) != null) {
				schedule(runnable);
			}
		}
	}

	public synchronized void pause() {
		_isPaused = true;
	}

	public synchronized boolean isPaused() {
		return _isPaused;
	}

	public synchronized void cancel(Runnable runnable) {
		// Only started tasks have a wrapper, so queued tasks are unaffected. A cancelled wrapper
		// still fires its listener, which frees the slot.
		ListenableFuture<Void> task = _taskToWrapper.get(runnable);
		if (task != null) {
			task.cancel(true);
		}
	}

	public synchronized void clearRunningTasks() {
		// These tasks keep running but no longer count toward the limit.
		for (T task : _runningTasks) {
			_taskToWrapper.remove(task);
		}
		_runningTasks.clear();
		runNextTask();
	}

	public synchronized Set<T> getRunningTasks() {
		return new LinkedHashSet<T>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
		// The listener runs on the thread that completes the future, so the slot is freed after
		// success, failure or cancel.
		wrapper.addListener(
			new Runnable() {
				@Override
				public void run() {
					onTaskComplete(task);
				}
			},
			MoreExecutors.directExecutor());
		return wrapper;
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			T runnable = _queue.poll();
			if (runnable != null) {
				schedule(runnable);
			}
		}
	}
}
