/*
 * Tracks total bytes received over a set of files, keeping the latest count for each file so
 * repeated reports for the same file change the total by the difference instead of adding again.
 */
package com.albevio.dexter.android.walsworth.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress
{
	private final long _totalBytes;
	private long _bytesDownloaded = 0;
	private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();
	
	public FileListDownloadProgress(long totalBytes)
	{
		_totalBytes = totalBytes;
	}
	
	@Override
	public long getMaxProgress()
	{
		return _totalBytes;
	}
	
	public void setBytesDownloaded(File file, long bytes)
	{
		Long storedBytes = _bytesDownloadedMap.put(file, bytes);
		// Example: reporting 100 and then 250 bytes for one file adds 100, then 150, leaving 250.
		long byteDiff = bytes - (storedBytes == null ? 0 : storedBytes.longValue());
		_bytesDownloaded += byteDiff;
	}

	@Override
	public long getCurrentProgress() {
		return _bytesDownloaded;
	}

	@Override
	public double getProgressPercent() {
		// Returns a fraction from 0 to 1, not a percentage; a total of 0 gives NaN or infinity.
		return ((double)_bytesDownloaded) / ((double)_totalBytes);
	}
}
