package com.albevio.dexter.android.walsworth.extensibility;

import android.support.v4.util.CircularArray;

public class RateLimiter {
	/** How many operations we will allow in {@link #_timespan} (in seconds). */
	public final int _limit;
	/** All measurements will be made over a window of this many seconds. */
	public final int _timespan;
	/** The times of the most recent allowed operations, newest first. */
	public final CircularArray<Long> _timestamps;

	/**
	 * Creates a rate limiter that will allow {@code limit} operations every {@code timespan} seconds.
	 * @param limit How many operations we will allow.
	 * @param timespan Over what window of time we will allow those operations.
	 */
	public RateLimiter(int limit, int timespan) {
		_timestamps = new CircularArray<>();

		_limit = limit;
		_timespan = timespan;
	}

	/**
	 * Returns false if you can perform another operation without going above the rate limit.
	 */
	public boolean isLimited() {
		long now = System.nanoTime();
		if (_timestamps.size() >= _limit) {
			long oldest = _timestamps.getLast();
			// nanoTime is monotonic, so wall-clock changes cannot move the window. The long
			// literal makes the product a long, so 60 seconds gives 60,000,000,000 ns without int
			// overflow.
			if (now - oldest < _timespan * 1000000000l) {
				// It has not been a full timespan since the Nth last operation, so we are over our rate limit.
				return true;
			}

			// Remove the oldest timestamp, which is no longer in effect, and it will make room for a newer timestamp.
			_timestamps.popLast();
		}

		// We are now allowing this operation so add its time to the list.
		_timestamps.addFirst(now);
		// Only allowed operations are recorded, so rejected calls never extend the wait.
		return false;
	}
}
