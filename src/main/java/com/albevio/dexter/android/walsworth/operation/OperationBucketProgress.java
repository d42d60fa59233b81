package com.albevio.dexter.android.walsworth.operation;

import java.util.HashMap;
import java.util.Map;

/**
 * Sums the current and maximum progress of the children. Each child's last reported values are
 * kept, so an update adds only the difference.
 */
public class OperationBucketProgress implements OperationProgress {

	private final Map<Operation, Long> _currentProgressMap;
	/*
	 * We hold on to each operation's max progress, using 0 when it has no
	 * progress yet, so that the total stays correct once it reports one
	 */
	private final Map<Operation, Long> _maxProgressMap;
	private long _currentProgress;
	private long _maxProgress;

	public OperationBucketProgress() {
		_currentProgressMap = new HashMap<Operation, Long>();
		_maxProgressMap = new HashMap<Operation, Long>();
		_currentProgress = 0;
		_maxProgress = 0;
	}

	@Override
	public synchronized long getCurrentProgress() {
		return _currentProgress;
	}

	@Override
	public synchronized long getMaxProgress() {
		return _maxProgress;
	}

	public synchronized void updateOperationProgress(Operation<OperationProgress> operation) {
		Long currentValue = _currentProgressMap.get(operation);
		OperationProgress progress = operation.getProgress();
		long newValue = (progress == null ? 0 : progress.getCurrentProgress());
		_currentProgressMap.put(operation, newValue);
		// For example, a child that went from 30 to 50 adds 20 to the total.
		long diff = newValue - (currentValue == null ? 0 : currentValue);
		_currentProgress += diff;

		currentValue = _maxProgressMap.get(operation);
		newValue = (progress == null ? 0 : progress.getMaxProgress());
		_maxProgressMap.put(operation, newValue);
		diff = newValue - (currentValue == null ? 0 : currentValue);
		_maxProgress += diff;
	}

	@Override
	public synchronized double getProgressPercent() {
		/*
		 * Report zero until some progress has been made; this also avoids
		 * dividing 0 by a max progress of 0.
		 */
		if (_currentProgress == 0)
			return 0;
		else
			return (double) _currentProgress / _maxProgress;
	}

}
