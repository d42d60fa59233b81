/*
 * Lists the operation task types with their settings: a throttle duration in nanoseconds, whether
 * the type is enabled, whether it is low priority, and whether failed operations are queued for
 * retry.
 */
package com.albevio.dexter.android.walsworth.operation;

public enum OperationTaskType
{
	/**
	 * 70000000000 ns is 70 s; the next two types use 10 s and 30 s, and 0 turns throttling off.
	 */
	CARD_PREFETCH(70000000000L, true, true, false),
	COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(10000000000L, true, true, false),
	SHARED_RESOURCE_UPDATE_CHECK(30000000000L, true, true, false),
	DYNAMIC_BANNER_DOWNLOAD(0, true, false, true),
	;


	private volatile long _throttleDurationNs;
	private final boolean _isEnabled;
	private final boolean _isLowPriority;
	private final boolean _isRetryNonTerminalFailuresEnabled;

	OperationTaskType(final long throttleDurationNs, final boolean isEnabled, final boolean isLowPriority, final boolean isRetryNonTerminalFailuresEnabled)
	{
		_throttleDurationNs = throttleDurationNs;
		_isEnabled = isEnabled;
		_isLowPriority = isLowPriority;
		_isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
	}

	public boolean isEnabled()
	{
		return _isEnabled;
	}

	public boolean isLowPriority()
	{
		return _isLowPriority;
	}

	public boolean isRetryNonTerminalFailuresEnabled()
	{
		return _isRetryNonTerminalFailuresEnabled;
	}

	public long getThrottleDurationNs()
	{
		return _throttleDurationNs;
	}
}
