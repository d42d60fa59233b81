/*
 * Keeps the operation requests for one task type. At most one request per key is pending at a
 * time, and when the type has a throttle duration, a key whose operation started recently is
 * refused. requestOperation registers an item in the pending map, then either creates its
 * operation at once for the caller or schedules the item on a scheduler built over this queue.
 * Each item's handler takes the key out of the pending map once the operation is removed or turns
 * out null, and moves failed items to a retry list when the type allows it. All shared maps and
 * queues are guarded by this object's monitor.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.TimeUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.TaskQueue;
import com.albevio.dexter.android.walsworth.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem>
{
	/**
	 * Maps each key to its item from the request until the item's handler runs or the request is
	 * cancelled; a key found here blocks a second item for the same key.
	 */
	private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<Object, OperationTaskQueueItem>();
	/**
	 * Items handed out by poll in insertion order; an item asked for immediately is taken out of
	 * here so it is not run a second time.
	 */
	private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<OperationTaskQueueItem>();
	/**
	 * Throttle entries ordered by compareTo: the earliest start time is at the head and unstarted
	 * items (start time -1) are at the tail, so cleanup can stop at the first entry still inside
	 * the window.
	 */
	private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<OperationTaskQueueItem>();
	/**
	 * Keys that currently refuse new requests, kept in step with _throttledQueue.
	 */
	private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<Object, OperationTaskQueueItem>();
	private final OperationTaskType _taskType;
	private final boolean _isThrottlingEnabled;
	private final TaskScheduler<OperationTaskQueueItem> _scheduler;
	private final TimeUtils _timeUtils;
	// May be null if not enabled
	private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;

	OperationTaskQueue(final OperationTaskType taskType, final BackgroundExecutor executor, final TimeUtils timeUtils)
	{
		_taskType = taskType;
		// A duration of 0, as for DYNAMIC_BANNER_DOWNLOAD, turns throttling off, and the two
		// throttle collections then stay empty.
		_isThrottlingEnabled = taskType.getThrottleDurationNs() > 0;
		_scheduler = new TaskScheduler<OperationTaskQueueItem>(executor, this, 1);
		_timeUtils = timeUtils;
		// Null when retries are off; each use below first checks the same task-type flag, which is
		// final, so the list is never touched while null.
		_failedRetryOperationQueue = taskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
	}

	@Override
	public synchronized boolean add(final OperationTaskQueueItem item)
	{
		return _inactiveOperationQueue.add(item);
	}

	@Override
	public synchronized OperationTaskQueueItem poll()
	{
		// removeFirst throws on an empty list, so an empty queue yields null instead.
		return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
	}

	public void pause()
	{
		_scheduler.pause();
	}

	public void resume()
	{
		_scheduler.resume();
	}

	public Operation requestOperation(final Object key, final OperationCreator creator, final boolean createOperationImmediately)
	{
		DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"", createOperationImmediately, _taskType, creator.getStringForLogging());
		final OperationTaskQueueItem queueItem;
		synchronized (this)
		{
			// if operation is currently pending, don't create a new one
			if (_pendingOperations.containsKey(key))
			{
				DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", _taskType, creator.getStringForLogging());
				// A pending item is returned only when the caller wants an immediate operation;
				// otherwise the duplicate request yields null and the queued item runs as planned.
				final OperationTaskQueueItem immediateItem = createOperationImmediately ? _pendingOperations.get(key) : null;
				// always remove item from inactive queue before returning it to prevent it from running
				if ((immediateItem != null) && _inactiveOperationQueue.remove(immediateItem))
				{
					DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"", _taskType, creator.getStringForLogging());
				}
				// getOperation creates the operation on its first call and returns the same one
				// afterwards, so the caller may get an operation that has already started, or null
				// if the creator gave null.
				return immediateItem == null ? null : immediateItem.getOperation();
			}

			// if operation is being throttled, ignore request
			if (isOperationBeingThrottled(key))
			{
				// Remaining throttle time in nanoseconds: with a 70 s duration and a start at 100
				// s, a request at 150 s gives 70e9 - 50e9 = 20e9, which is logged as 20 after the
				// division.
				final long remainingSeconds = _taskType.getThrottleDurationNs() - (_timeUtils.getElapsedRealtimeNanos() - _throttledObjects.get(key).startTimeNs);
				final long remainingSecondsAboveZero = (remainingSeconds == 0) ? 0 : remainingSeconds / 1000000000;
				DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"", remainingSecondsAboveZero, _taskType, creator.getStringForLogging());
				return null;
			}


			// The handler runs when the operation is removed, or straight from getOperation when
			// the creator returns null; in every case the key stops being pending. A COMPLETED or
			// null operation keeps its throttle entry, so the key stays blocked for the rest of
			// the window; any other state drops the entry so the key can be requested again at
			// once.
			queueItem = new OperationTaskQueueItem(key, creator, new Signal.Handler<Operation>()
			{
				@Override
				public void onDispatch(Operation operation)
				{
					if (operation == null || operation.getState() == OperationState.COMPLETED)
					{
						synchronized (OperationTaskQueue.this)
						{
							_pendingOperations.remove(key);
							DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"", _taskType, creator.getStringForLogging());
						}
					}
					else
					{
						final OperationState state = operation.getState();
						synchronized (OperationTaskQueue.this)
						{
							if (_pendingOperations.containsKey(key))
							{
								OperationTaskQueueItem item = _pendingOperations.remove(key);
								if (item != null)
								{
									_inactiveOperationQueue.remove(item);
									// Only FAILED results are kept for
									// retryFailedOperationsIfNecessary, and only for task types
									// that allow retries.
									if (state == OperationState.FAILED && _taskType.isRetryNonTerminalFailuresEnabled())
									{
										_failedRetryOperationQueue.add(item);
									}
								}
								if (_isThrottlingEnabled)
								{
									_throttledQueue.remove(item);
									_throttledObjects.remove(key);
								}
							}
							DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", state, _taskType, creator.getStringForLogging());
						}
					}
				}
			}, _timeUtils)
			{
				// Called outside the item's own lock; it takes the queue's monitor, as every other
				// access to _throttledQueue does.
				@Override
				void onStartTimeChanged()
				{
					if (_isThrottlingEnabled)
					{
						synchronized (OperationTaskQueue.this)
						{
							// reinsert so the priority queue picks up the new start time
							_throttledQueue.remove(this);
							_throttledQueue.offer(this);
						}
					}
				}
			};
			// Registered before the monitor is released, so a concurrent request for the same key
			// sees it as pending.
			_pendingOperations.put(key, queueItem);
			// An unstarted item also enters the throttle structures; it sorts to the tail and
			// blocks nothing extra, since the pending check above already catches its key.
			if (_isThrottlingEnabled)
			{
				_throttledQueue.offer(queueItem);
				_throttledObjects.put(key, queueItem);
			}
		}
		// Both branches run outside the queue's monitor, so creating the operation does not hold
		// up other requests.
		if (createOperationImmediately)
		{
			return queueItem.getOperation();
		}
		else
		{
			// Nothing is created yet; the item's run method creates and runs the operation when it
			// is invoked.
			_scheduler.schedule(queueItem);
			return null;
		}
	}

	/**
	 * Drops a pending request by key; an unknown key does nothing.
	 */
	public synchronized void cancelOperation(final Object key)
	{
		if (_pendingOperations.containsKey(key))
		{
			final OperationTaskQueueItem item = _pendingOperations.remove(key);
			if (item != null)
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"", _taskType, item.builder.getStringForLogging());
				_inactiveOperationQueue.remove(item);
				if (_taskType.isRetryNonTerminalFailuresEnabled())
				{
					_failedRetryOperationQueue.remove(item);
				}
				// An item that has already started keeps its throttle entry, so cancelling does
				// not shorten the throttle window.
				if (_isThrottlingEnabled && item.startTimeNs == -1)
				{
					_throttledQueue.remove(item);
					_throttledObjects.remove(key);
				}
			}
		}
	}

	/**
	 * Expired entries are purged first, so a key counts as throttled only while its start lies
	 * within the throttle duration or it has not started yet.
	 */
	private synchronized boolean isOperationBeingThrottled(final Object key)
	{
		if (_isThrottlingEnabled)
		{
			cleanupThrottleQueue();
			if (_throttledObjects.containsKey(key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Pops expired entries from the head. Because unstarted items sort last, an unstarted head
	 * means no started entry remains; a started head still inside the window means every later
	 * entry is newer, so the loop stops.
	 */
	private synchronized void cleanupThrottleQueue()
	{
		while (!_throttledQueue.isEmpty())
		{
			final OperationTaskQueueItem queueItem = _throttledQueue.peek();
			if (queueItem.startTimeNs == -1)
			{
				break;
			}
			else
			{
				long deltaSinceLastOperation = _timeUtils.getElapsedRealtimeNanos() - queueItem.startTimeNs;
				// The test is strictly greater, so a delta exactly equal to the duration still
				// counts as throttled.
				if (deltaSinceLastOperation > _taskType.getThrottleDurationNs())
				{
					DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"",
							deltaSinceLastOperation, _taskType.getThrottleDurationNs(), _taskType, queueItem.builder.getStringForLogging());
					_throttledQueue.poll();
					_throttledObjects.remove(queueItem.key);
				}
				else
				{
					break;
				}
			}
		}
	}

	public OperationTaskType getOperationTaskType()
	{
		return _taskType;
	}

	/**
	 * Re-requests every failed item on the deferred path; requestOperation returns null without
	 * scheduling for any key that is pending again by then.
	 */
	void retryFailedOperationsIfNecessary()
	{
		if (_taskType.isRetryNonTerminalFailuresEnabled())
		{
			final LinkedList<OperationTaskQueueItem> failedRetryOperationQueue;
			synchronized (this)
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", _failedRetryOperationQueue.size(), _taskType);
				// The loop works on a snapshot, so items that fail again land in the now-empty
				// list and wait for a later retry.
				failedRetryOperationQueue = new LinkedList<OperationTaskQueueItem>(_failedRetryOperationQueue);
				_failedRetryOperationQueue.clear();
			}
			for (OperationTaskQueueItem queueItem : failedRetryOperationQueue)
			{
				requestOperation(queueItem.key, queueItem.builder, false);
			}
		}
	}
}
