package com.albevio.dexter.android.walsworth.utils.concurrent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A TaskScheduler whose waiting tasks leave by priority: the smallest priority (by its natural
 * order, as LoadPriority and Integer give it) runs first, and a task without a priority runs last.
 * Scheduling a waiting task again only changes its priority; scheduling a running task again does
 * nothing.
 *
 * @param <P> the priority, Comparable with itself
 * @param <T> the task
 */
public class PrioritizedTaskScheduler<P, T extends Runnable> extends TaskScheduler<T> {

	private static final int INITIAL_QUEUE_CAPACITY = 16;

	private final Priorities<P> _priorities;
	private final PrioritizedTaskQueue<T> _queue;

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, new Priorities<P>());
	}

	private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Priorities<P> priorities) {
		this(executor, maxSimultaneousTasks, priorities, new PriorityQueue<T>(priorities));
	}

	private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Priorities<P> priorities, PrioritizedTaskQueue<T> queue) {
		super(executor, queue, maxSimultaneousTasks);
		_priorities = priorities;
		_queue = queue;
	}

	public synchronized void schedule(T task, P priority) {
		// A waiting task leaves the queue before its priority changes, so the queue's order holds.
		if (_queue.remove(task)) {
			_priorities.put(task, priority);
			_queue.add(task);
			return;
		}

		if (getRunningTasks().contains(task)) {
			return;
		}

		_priorities.put(task, priority);
		schedule(task);
		if (!_queue.contains(task)) {
			// it runs at once
			_priorities.remove(task);
		}
	}

	/**
	 * The priority of each waiting task, and the order they make.
	 */
	private static class Priorities<P> implements Comparator<Runnable> {

		private final Map<Runnable, P> _map = Collections.synchronizedMap(new HashMap<Runnable, P>());

		void put(Runnable task, P priority) {
			_map.put(task, priority);
		}

		void remove(Runnable task) {
			_map.remove(task);
		}

		@Override
		@SuppressWarnings("unchecked")
		public int compare(Runnable lhs, Runnable rhs) {
			P left = _map.get(lhs);
			P right = _map.get(rhs);
			if (left == null) {
				return right == null ? 0 : 1;
			}
			if (right == null) {
				return -1;
			}
			return ((Comparable<P>) left).compareTo(right);
		}
	}

	/**
	 * Forgets a task's priority when it leaves the queue to run.
	 */
	private static class PriorityQueue<T extends Runnable> extends PrioritizedTaskQueue<T> {

		private static final long serialVersionUID = 1L;

		private final transient Priorities<?> _priorities;

		PriorityQueue(Priorities<?> priorities) {
			super(INITIAL_QUEUE_CAPACITY, priorities);
			_priorities = priorities;
		}

		@Override
		public T poll() {
			T task = super.poll();
			if (task != null) {
				_priorities.remove(task);
			}
			return task;
		}
	}
}
