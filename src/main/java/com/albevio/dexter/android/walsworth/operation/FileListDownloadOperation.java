/*
 * Base operation that downloads a set of files through DpsDownloadManager and blocks its worker
 * thread until the downloads pending at start have succeeded. doWork calls the subclass's
 * startDownloads, which feeds files through prepareAndStartDownload. Each file sits in
 * _preparedDownloads (created but not started) or _pendingDownloads (running), and moves to
 * _completedDownloads when the shared _response callback reports success. A CountDownLatch sized
 * to the pending set is counted down once per pending success, while a failed task or cancel
 * pauses the other tasks and interrupts the worker. Map changes are guarded by synchronizing on
 * the operation instance, which the worker, control calls and download callbacks all share.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTaskStatus;
import com.albevio.dexter.android.walsworth.downloadmanager.IDpsDownloadTaskResponse;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public abstract class FileListDownloadOperation extends Operation<OperationProgress>
{
	private final File _rootTempDir;
	private final File _rootDestinationDir;
	private final DpsDownloadManager _downloadManager;
	/**
	 * Tasks created with startDownload false, keyed by destination file; they start only when the
	 * same file is requested again with startDownload true.
	 */
	protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Started tasks keyed by destination file; its size when startDownloads returns sets the latch
	 * count, so only files moved here before then hold the worker.
	 */
	protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Maps each task to the relative path it was created for; an entry is removed only when its
	 * task succeeds.
	 */
	protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
	/**
	 * Destinations already downloaded, used to skip repeat requests for the same file.
	 */
	private final HashSet<File> _completedDownloads = new HashSet<File>();
	/**
	 * Created in doWork after startDownloads and read by callbacks outside the lock; while it is
	 * null a success skips the countdown.
	 */
	private volatile CountDownLatch _downloadLatch = null;
	/**
	 * Set while doWork runs so cancel and a failed download can interrupt its latch wait; cleared
	 * once interrupted.
	 */
	private volatile Thread _workerThread = null;
	/**
	 * Set by any progress callback; it tells doWork's finally block to refresh the purgeable size.
	 */
	protected boolean _receivedDownloadProgress = false;
	
	private final DownloadTaskProgressListener _progressListener;
	protected final ThreadUtils _threadUtils;
	protected final BackgroundExecutor _executor;
	protected final SettingsService _settingsService;

	@Inject PurgeManager _purgeManager;
	@Inject FileUtils _fileUtils;
	
	public FileListDownloadOperation(boolean isStateChanging,
			final File rootTempDir,
			final File rootDestinationDir,
			final DownloadTaskProgressListener downloadTaskProgressListener,
			DpsDownloadManager downloadManager,
			ThreadUtils threadUtils,
			BackgroundExecutor executor,
			SettingsService settingsService)
	{
		super(isStateChanging);
		_isPausable = true;
		_isCancelable = true;
		
		_rootTempDir = rootTempDir;
		_rootDestinationDir = rootDestinationDir;
		_downloadManager = downloadManager;
		_threadUtils = threadUtils;
		_executor = executor;
		_settingsService = settingsService;
		
		_progressListener = downloadTaskProgressListener;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		try
		{
			// Registering the worker and starting downloads under the lock keeps cancel and task
			// callbacks from seeing a half-built pending set.
			synchronized (FileListDownloadOperation.this)
			{
				checkForInterruption();
				
				_workerThread = Thread.currentThread();
				startDownloads();
				
				// For example, three pending files give a count of 3, and the wait ends after
				// three successful callbacks; with none pending the count is 0 and await returns
				// at once.
				_downloadLatch = new CountDownLatch(_pendingDownloads.size());
				updateProgress(getOperationProgress(_pendingDownloads));
			}
			
			try
			{
				// Waits outside the lock so callbacks can take it to update the maps and count
				// down.
				_downloadLatch.await();
			}
			catch (InterruptedException e1)
			{
				// interrupted by cancel or a failed download: skip the success handling
				if (getState() == OperationState.FAILED)
				{
					onOperationFailure();
				}
				return;
			}
		}
		catch (Throwable t)
		{
			// Any exception from startDownloads or the setup reports failure and is then rethrown.
			onOperationFailure();
			throw t;
		}
		finally
		{
			// Runs on every exit path, including the interrupted return; sizes are refreshed only
			// if bytes actually arrived.
			if (_receivedDownloadProgress)
			{
				_purgeManager.updatePurgeableSize(getPurgeable());
				if (isStateChanging())
				{
					// Access time is touched only for state-changing operations.
					_purgeManager.updateLastAccessedTime(getPurgeable(), _key);
				}
			}
			
			// A stored IOException with fewer than 30,000,000 bytes free is treated as a full
			// disk.
			if (getThrowable() instanceof IOException &&
				_fileUtils.getAvailableSpaceOnSdCard() < 30000000L)
			{
				_purgeManager.onDiskFullFailure();
			}
		}
		
		// After a normal wait, ACTIVE or COMPLETED counts as success and FAILED reports failure;
		// any other state returns without a callback.
		switch (getState())
		{
			case ACTIVE:
			case COMPLETED:
				onOperationSuccess();
				return;
			case FAILED:
				onOperationFailure();
			default:
		}
	}
	
	protected abstract void onOperationSuccess() throws Throwable;
	protected abstract void onOperationFailure();
	protected abstract void startDownloads() throws Exception;
	protected abstract OperationProgress getOperationProgress(
			HashMap<File, DpsDownloadTask> pendingDownloads);
	protected abstract boolean shouldDownload(String source);
	protected abstract Purgeable getPurgeable();
	
	/**
	 * Hook run from the task callback after each successful task, outside the lock; does nothing
	 * by default.
	 */
	protected void onDownloadTaskSuccess(DpsDownloadTask task) { }
	
	@Override
	public boolean cancel()
	{
		synchronized (FileListDownloadOperation.this)
		{
			// Prepared tasks are paused as well as pending ones, and the worker is interrupted so
			// its wait ends; doWork then returns without success handling unless the state is
			// FAILED.
			if (super.cancel())
			{
				for (DpsDownloadTask task : _preparedDownloads.values())
				{
					task.pause();
				}
				for (DpsDownloadTask task : _pendingDownloads.values())
				{
					task.pause();
				}
				if (_workerThread != null)
				{
					_workerThread.interrupt();
					_workerThread = null;
				}
				return true;
			}
			return false;
		}
	}
	
	@Override
	public boolean pause()
	{
		synchronized (FileListDownloadOperation.this)
		{
			// Only pending tasks are paused, since prepared ones were never started; the worker
			// keeps waiting on the latch.
			if (super.pause())
			{
				for (DpsDownloadTask task : _pendingDownloads.values())
				{
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", task.getDownloadToFile());
					task.pause();
				}
				return true;
			}
			return false;
		}
	}
	
	@Override
	public boolean resume()
	{
		synchronized (FileListDownloadOperation.this)
		{
			// Resumes the pending tasks; prepared tasks stay unstarted.
			if (super.resume())
			{
				for (DpsDownloadTask task : _pendingDownloads.values())
				{
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", task.getDownloadToFile());
					task.resume();
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Builds the delivery URL from the manifest URL and source, and downloads into this
	 * operation's own temp and destination roots; returns null when the subclass declines the
	 * source.
	 */
	protected final DpsDownloadTask prepareAndStartDownload(
			String manifestUrl,
			String source,
			String md5,
			boolean startDownload,
			Entity entity,
			Collection parentCollection,
			boolean isThumbnailDownload) throws IOException
	{
		if ( shouldDownload(source) )
		{
			String url = _settingsService.createDeliveryUrl(manifestUrl, source);
			return prepareAndStartDownload(url, _rootTempDir, _rootDestinationDir,
					source, md5, startDownload, entity, parentCollection, isThumbnailDownload);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Returns the task this call created or started, or null when the path is null or leaves the
	 * root, the file exists, is queued or done, or is prepared while startDownload is false.
	 */
	protected final DpsDownloadTask prepareAndStartDownload(
			String fullPath,
			File rootTempFolder,
			File rootDestinationFolder,
			String relativePath,
			String md5,
			boolean startDownload,
			Entity entity,
			Collection parentCollection,
			boolean isThumbnailDownload) throws MalformedURLException
	{
		// Guard
		if (null == relativePath)
		{
			return null;
		}
		// Rejects paths that climb above the destination root through .. segments.
		if (!staysInsideRoot(relativePath))
		{
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Not downloading file. Path leaves the destination folder: %s", relativePath);
			return null;
		}
		
		File destinationFile = new File(rootDestinationFolder, relativePath);// the destination file
		
		DpsDownloadTask task = null;
		
		// If file exist don't download it again		
		if(destinationFile.exists())
		{
			DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists: %s", relativePath);
			
			//we need to update the file download progress if it is cached
			long cachedFileSize = destinationFile.length();
			
			// UPDATE PROGRESS
			if (_progress != null)
			{
				// Update progress
				FileListDownloadProgress progress = (FileListDownloadProgress)_progress;
				// _progress is cast to FileListDownloadProgress; it keys bytes by file, so
				// reporting the same file again replaces its count instead of adding to it.
				progress.setBytesDownloaded(destinationFile, cachedFileSize);
				updateProgress(_progress);
			}
			// UPDATE PROGRESS LISTENER
			if (_progressListener != null)
			{
				_progressListener.onTaskProgressChanged(this, destinationFile, cachedFileSize);
			}
			
			task = null;
		}
		else // If file doesn't exist then create a new download task and start pending task
		{
			synchronized (FileListDownloadOperation.this)
			{
				// A prepared task moves to pending and starts only when startDownload is true;
				// otherwise it stays prepared and null is returned.
				if (_preparedDownloads.containsKey(destinationFile))
				{
					if (startDownload)
					{
						task = _preparedDownloads.get(destinationFile);
						_pendingDownloads.put(destinationFile, task);
						_preparedDownloads.remove(destinationFile);
						task.start();
					}
				}
				else if (_pendingDownloads.containsKey(destinationFile) || _completedDownloads.contains(destinationFile))
				{
					// A repeat request for a queued or completed destination returns null without
					// making a second task.
					DpsLog.v(DpsLogCategory.DOWNLOAD,
							"Not downloading file. File was already added to download queue or downloaded: %s", relativePath);
				}
				else// none ready, none pending... start a new task
				{
					// The URL is parsed only here, so a malformed path throws only for files that
					// need a new task.
					URL url = new URL(fullPath);
					// The download goes to a temp file that mirrors the relative path under the
					// temp root; the destination file is passed as its final location.
					File tempFile = new File(rootTempFolder, relativePath);
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file: %s", relativePath);
					
					// Create download task
					task = _downloadManager.createDownload(url, tempFile, destinationFile,
							md5, null, entity, parentCollection, isThumbnailDownload, _response);
					// Recorded while the lock is held, so callbacks, which need the same lock,
					// find the mapping in place.
					_taskToSourceMap.put(task, relativePath);
					
					if (startDownload)
					{
						_pendingDownloads.put(destinationFile, task);
						task.start();
					}
					else
					{
						_preparedDownloads.put(destinationFile, task);
					}
				}
			}
		}
		
		return task;
	}
	
	/**
	 * Walks the segments keeping a depth and fails as soon as .. would go above the start.
	 * Example: a/../b goes 1, 0, 1 and passes; a/../../b reaches -1 at the second .. and fails.
	 * Empty and . segments are skipped, so doubled or leading slashes do not change depth.
	 */
	private static boolean staysInsideRoot(String relativePath)
	{
		int depth = 0;
		for (String segment : relativePath.replace(File.separatorChar, '/').split("/"))
		{
			if (segment.isEmpty() || segment.equals("."))
			{
				continue;
			}
			if (segment.equals(".."))
			{
				if (--depth < 0)
				{
					return false;
				}
			}
			else
			{
				depth++;
			}
		}
		return true;
	}
	
    /**
     * One callback object is passed to every task this operation creates, so all of them report
     * back here.
     */
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
		
		@Override
		public void onTaskStarted(DpsDownloadTask task)
		{
			DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s",
					task.getDownloadToFile());
		}
		
		@Override
		public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
            // UPDATE PROGRESS
			_receivedDownloadProgress = true;
			
			// Updated without the lock; bytesTotal is not used.
			if (_progress != null)
			{
				// Update progress
				FileListDownloadProgress progress = (FileListDownloadProgress)_progress;
				progress.setBytesDownloaded(task.getDownloadToFile(), bytesDownloaded);
				updateProgress(_progress);
			}

			// UPDATE PROGRESS LISTENER
			if (_progressListener != null)
			{
				_progressListener.onTaskProgressChanged(
						FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
			}
		}
		@Override
		public void onTaskDone(
				DpsDownloadTask task,
				DpsDownloadTaskStatus status,
				Throwable throwable)
		{
			// Only the success of a pending task counts down the latch; a prepared task that
			// completes does not.
			boolean countDown = false;
			
			switch (status)
			{
				case SUCCEEDED:
					// Mark file as downloaded
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file: %s", task.getDownloadToFile());
					synchronized (FileListDownloadOperation.this)
					{
						_taskToSourceMap.remove(task);
						File file = task.getDownloadToFile();
						// Prepared is checked before pending, so the file is marked completed in
						// both cases but counted only when it was pending.
						if (_preparedDownloads.remove(file) != null)
						{
							_completedDownloads.add(file);
						}
						else if (_pendingDownloads.remove(file) != null)
						{
							_completedDownloads.add(file);
							countDown = true;
						}
					}
					onDownloadTaskSuccess(task);
					break;
				case PAUSED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file: %s", task.getDownloadToFile());
					break;
				case CANCELLED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file: %s", task.getDownloadToFile());
					break;
				case FAILED:
					DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file: %s", task.getDownloadToFile());
					// The state is set before the worker is interrupted, so doWork sees FAILED
					// when its wait ends and calls onOperationFailure.
					setState(OperationState.FAILED, throwable);
					synchronized (FileListDownloadOperation.this)
					{
						File file = task.getDownloadToFile();
						// The failed file is removed from whichever map holds it; the remaining
						// tasks are paused, not released.
						if (null == _preparedDownloads.remove(file))
						{
							_pendingDownloads.remove(file);
						}
						for (DpsDownloadTask otherTask : _preparedDownloads.values())
						{
							otherTask.pause();
						}
						for (DpsDownloadTask otherTask : _pendingDownloads.values())
						{
							otherTask.pause();
						}
						if (_workerThread != null)
						{
							_workerThread.interrupt();
							_workerThread = null;
						}
					}
					break;
			}
			
			// Tasks are released after success, cancel or failure; paused tasks are kept so they
			// can be resumed.
			switch (status)
			{
				case SUCCEEDED:
				case CANCELLED:
				case FAILED:
					task.release();
				default:
					break;
			}
			
			// Counted down outside the lock; a null latch means doWork has not created it yet.
			if (countDown && _downloadLatch != null)
			{
				_downloadLatch.countDown();
			}
		}
	};
	
	/**
	 * Receives per-file byte counts, both for files found on disk and for running downloads.
	 */
	public interface DownloadTaskProgressListener
	{
		void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytes);
	}
}
