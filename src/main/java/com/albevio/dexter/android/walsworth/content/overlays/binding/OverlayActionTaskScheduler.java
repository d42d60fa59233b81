/*
 * Runs overlay action runnables on the given executor while capping how many are in flight,
 * holding the rest in a first-in-first-out queue. Each started runnable is wrapped in a
 * ListenableFutureTask tagged with an id and event type. The future's completion listener frees
 * the slot and starts the next queued entry, so the queue drains one entry per finished or
 * cancelled task. Running state lives in a set and a map, both keyed by the original runnable,
 * which every method updates together under the instance lock.
 */
package com.albevio.dexter.android.walsworth.content.overlays.binding;

import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler
{
	/**
	 * Unbounded in practice, so offer fails only at Integer.MAX_VALUE entries.
	 */
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;
	
	// Maps each running runnable to the future task wrapping it
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
	
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		// With a cap of zero no task could start and the queue would never drain.
		if (maxSimultaneousTasks < 1)
		{
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}
	public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event)
	{
		// Example: with a cap of 2 and two tasks running, 2 is not below 2, so the call queues
		// instead.
		if (hasCapacityToRun() && !_isPaused)
		{
			Wrapper wrapper = wrap(runnable, id, event);
			// Both entries go in before execute, because an executor that runs the task on this
			// thread fires the completion listener inside execute, and it must find them to
			// remove.
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper.task);
		}
		// Otherwise add to the queue since we can't run it and/or won't run it since we are paused
		else
		{
			if(! _queue.offer(new QueuedRunnable(runnable, id, event)))
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
		}
	}
	public synchronized void cancelTasksById(String id)
	{
		// Queued matches are purged first so cancelling a running match cannot start a queued
		// entry with the same id in its place.
		Iterator<QueuedRunnable> queueIterator = _queue.iterator();
		while (queueIterator.hasNext())
		{
			QueuedRunnable runnable = queueIterator.next();
			if (runnable.id.equals(id))
			{
				queueIterator.remove();
			}
		}
		
		// Iterates a copy because each cancel fires the completion listener on this thread, which
		// may schedule a queued task into _runningTasks mid-loop.
		Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIterator.hasNext())
		{
			Runnable task = runningIterator.next();
			Wrapper wrapper = _runnableToWrapper.get(task);
			if (wrapper != null && wrapper.id.equals(id))
			{
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	/**
	 * Same as cancelTasksById, but an entry must match the id and also the event type, compared
	 * with ==.
	 */
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event)
	{
		Iterator<QueuedRunnable> queueIterator = _queue.iterator();
		while (queueIterator.hasNext())
		{
			QueuedRunnable runnable = queueIterator.next();
			if (runnable.id.equals(id) && runnable.event == event)
			{
				queueIterator.remove();
			}
		}
		
		Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIterator.hasNext())
		{
			Runnable task = runningIterator.next();
			Wrapper wrapper = _runnableToWrapper.get(task);
			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event)
			{
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	public synchronized void cancelAll()
	{
		// Clearing the queue first leaves the listeners fired by each cancel nothing to start, so
		// iterating the live set is not disturbed.
		_queue.clear();
		
		Iterator<Runnable> runningIterator = _runningTasks.iterator();
		while (runningIterator.hasNext())
		{
			Wrapper wrapper = _runnableToWrapper.get(runningIterator.next());
			runningIterator.remove();
			if (wrapper != null)
			{
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}
	private synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}
	/**
	 * Runs for normal completion, exceptions and cancellation alike; the removals do nothing when
	 * a cancel method already removed the entries.
	 */
	private synchronized void onTaskComplete(Runnable task, String id)
	{
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}
	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event)
	{
		// The null result makes the future yield null on success; cancel(true) interrupts the
		// runnable if it is already running.
		ListenableFutureTask<Void> listenableTask = ListenableFutureTask.<Void>create(task, null);
		listenableTask.addListener(new Runnable(){
				@Override public void run()
				{
					onTaskComplete(task, id);
				}},
				MoreExecutors.directExecutor());
		return new Wrapper(listenableTask, id, event);
	}
	/**
	 * Starts at most one queued entry per completion, keeping the running count at the cap while
	 * work is waiting.
	 */
	private synchronized void runNextTask()
	{
		if (!_isPaused)
		{
			QueuedRunnable queuedRunnable = _queue.poll();
			if (queuedRunnable != null)
			{
				this.schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
			}
		}
	}
	/**
	 * Holds a waiting runnable with the tags the cancel methods match on and schedule needs later.
	 */
	private static final class QueuedRunnable
	{
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;
		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event)
		{
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}
	/**
	 * Holds the future started for a running runnable, with the id and event type the cancel
	 * methods match on.
	 */
	private static final class Wrapper
	{
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;
		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event)
		{
			this.task = task;
			this.id = id;
			this.event = event;
		}
		void cancel()
		{
			task.cancel(true);
		}
	}
}
