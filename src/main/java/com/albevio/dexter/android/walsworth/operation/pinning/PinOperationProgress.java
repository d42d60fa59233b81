/*
 * Holds a fixed maximum and an updatable current value for pin progress, and reports their ratio.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress
{
	private final long _maxProgress;
	private volatile long _currentProgress;
	
	public PinOperationProgress(long maxProgress)
	{
		_maxProgress = maxProgress;
	}
	
	@Override public long getMaxProgress() { return _maxProgress; }
	@Override public long getCurrentProgress() { return _currentProgress; }
	/**
	 * Returns a fraction, not a percent: 50 of 200 gives 0.25. A maximum of zero yields NaN or
	 * infinity under double division.
	 */
	@Override public double getProgressPercent() { return ((double)_currentProgress) / ((double)_maxProgress); }
	
	public void setCurrentProgress(long currentValue) { _currentProgress = currentValue; }
}
