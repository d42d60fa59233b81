/*
 * Base for renderers that produce a RefCountedBitmap. Subclasses implement render, and renderAsync
 * wraps it in a ListenableFutureTask, schedules it at the current LoadPriority and hands the same
 * pending task to repeat callers. setLoadPriority must be called before renderAsync, and changing
 * the priority reschedules a pending task. A completion callback clears the stored task once it is
 * done, and cancel interrupts and drops it. The viewport, scaling, size and justification setters
 * do nothing here, so subclasses can override them as needed.
 */
package com.albevio.dexter.android.walsworth.content;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HorizontalJustification;
import com.albevio.dexter.android.walsworth.articlemodel.ScalingBehavior;
import com.albevio.dexter.android.walsworth.articlemodel.VerticalJustification;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;
import com.albevio.dexter.android.walsworth.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer
{
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;

	private LoadPriority                                _loadPriority = null;
	/**
	 * The pending or running task, or null when none exists; it lets repeated renderAsync calls
	 * share a single render.
	 */
	private ListenableFutureTask<RefCountedBitmap>      _renderTask = null;

	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler)
	{
		_taskScheduler = taskScheduler;
	}

	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

	public boolean isViewportScalable()
	{
		return false;
	}

	public void setViewport(Rect viewport)
	{

	}

	public Rect getViewport()
	{
		return null;
	}

	public void setScalingBehavior(ScalingBehavior scalingBehavior)
	{
	}

	public void setWindowSize(Dimension dimSize)
	{

	}

	public void setContentDeclaredSize(Dimension contentDeclaredSize)
	{

	}

	public void setHorizontalJustification(HorizontalJustification horizontalJustification)
	{

	}

	public void setVerticalJustification(VerticalJustification verticalJustification)
	{

	}

	public void setScalingFactor(float anchorScalingFactor, float scalingFactor)
	{

	}

	public void unload()
	{
		// do nothing as default
	}

	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
	{
		if (_loadPriority == null)
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");

		ListenableFutureTask<RefCountedBitmap> task;
		if (_renderTask != null)
		{
			task = _renderTask;
		}
		else
		{
			task = ListenableFutureTask.create(new Callable<RefCountedBitmap>()
			                                   {
				                                   @Override
				                                   public RefCountedBitmap call() throws Exception
				                                   {
					                                   return render();
				                                   }
			                                   }
			);
			// This clearing callback is attached before the caller's callback and before
			// scheduling, so it is in place before the task can complete.
			Futures.addCallback(
				task,
				new FutureCallback<RefCountedBitmap>()
				{
					@Override
					public void onFailure(Throwable throwable)
					{
						clearRenderTask();
					}

					@Override
					public void onSuccess(RefCountedBitmap bitmap)
					{
						clearRenderTask();
					}
				}
			);
			if (callback != null)
				Futures.addCallback(task, callback);

			_taskScheduler.schedule(task, _loadPriority);
			// The task is stored under the lock, so a synchronized clearRenderTask from a
			// fast-finishing task waits until this returns, then sees isDone and clears it.
			_renderTask = task;
		}

		return task;
	}

	public synchronized void setLoadPriority(LoadPriority newPriority)
	{
		if (newPriority != _loadPriority)
		{
			// A pending task is handed to the scheduler again with the new priority.
			if (_renderTask != null)
				_taskScheduler.schedule(_renderTask, newPriority);

			_loadPriority = newPriority;
		}
	}

	public synchronized void cancel()
	{
		// cancel(true) interrupts a render that is running; the field is cleared regardless, so
		// the next renderAsync creates a fresh task.
		if (_renderTask != null)
			_renderTask.cancel(true);
		_renderTask = null;
	}

	private synchronized void clearRenderTask()
	{
		// Only a finished task is cleared, so a newer pending task stays stored.
		if (_renderTask != null && _renderTask.isDone())
			_renderTask = null;
	}
}
