/*
 * Wraps one request so that its operation is created at most once, on first demand, either from
 * run or from a caller that wants it now. The first getOperation records the start time, tells the
 * subclass through onStartTimeChanged, and attaches the removal handler to the new operation, or
 * dispatches the handler with null when nothing was created. compareTo orders items by that start
 * time for the throttle queue.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.TimeUtils;

abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable
{
	/**
	 * -1 means not started yet; the first getOperation sets it once.
	 */
	volatile long startTimeNs = -1;
	public final Object key;
	public final OperationCreator builder;
	private final Signal.Handler<Operation> _removedHandler;
	private Operation _operation = null;
	/**
	 * Kept apart from _operation so that a null result from the creator is remembered too, and
	 * create is not called again.
	 */
	private boolean _operationCreated = false;
	private final TimeUtils _timeUtils;

	OperationTaskQueueItem(final Object key, final OperationCreator builder, final Signal.Handler<Operation> removedHandler, final TimeUtils timeUtils)
	{
		this.key = key;
		this.builder = builder;
		_removedHandler = removedHandler;
		_timeUtils = timeUtils;
	}

	/**
	 * @return The created operation. Null if no operation was created.
	 */
	public Operation getOperation()
	{
		synchronized (this)
		{

			if (_operationCreated)
			{
				return _operation;
			}
			else
			{
				_operation = builder.create();
				_operationCreated = true;
			}
		}
		// Only the first caller reaches this point, since later callers return inside the lock
		// above.
		startTimeNs = _timeUtils.getElapsedRealtimeNanos();
		onStartTimeChanged();
		if (_operation == null)
		{
			_removedHandler.onDispatch(null);
			return null;
		}
		else
		{
			_operation.getRemovedSignal().add(_removedHandler);
			return _operation;
		}
	}

	@Override
	public void run()
	{
		final Operation operation = getOperation();
		if (operation != null)
		{
			operation.run();
		}
	}

	@Override
	public int compareTo(OperationTaskQueueItem another)
	{
		final int result;
		if (another == null)
		{
			result = 1;
		}
		else if (this.startTimeNs == another.startTimeNs)
		{
			result = 0;
		}
		// order operations that have not been started to the end of the priority queue
		else if (this.startTimeNs == -1)
		{
			result = 1;
		}
		else if (another.startTimeNs == -1)
		{
			result = -1;
		}
		else
		{
			// Example: starts of 5 and 9 give -1, which puts the earlier start first.
			result = this.startTimeNs < another.startTimeNs ? -1 : 1;
		}
		return result;
	}

	/*
	 * Called after startTimeNs has been set.
	 */
	abstract void onStartTimeChanged();
}
