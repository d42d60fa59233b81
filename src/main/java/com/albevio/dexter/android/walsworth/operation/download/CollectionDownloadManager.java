package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionScrollPositionManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.Signal.Handler;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.TaskQueue;
import com.albevio.dexter.android.walsworth.utils.concurrent.TaskScheduler;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Downloads articles for a collection in priority order.
 * The current position of the collection view is used to
 * prioritize viewable article download requests.
 *
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask>
{
	@Inject
	OperationFactory _operationFactory;
	
	@Inject ThreadUtils _threadUtils;
	
	@Inject
	BackgroundExecutor _executor;
	
	private final Collection _collection;
	
	// flag determines whether or not we will stop/reprioritize the download queue after the user scrolls
	private final boolean _allowImmediateReprioritization;
	
	private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
	
	// CollectionElements of the articles we have requested to be downloaded
	private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
	
	// download tasks that will be cancelled on the next reprioritization
	private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
	
	// priority-based tree of requested downloads. This tree will be traversed to determine
	// the next highest priority download to execute
	private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();
	
	// current position of the collection view
	private volatile CollectionScrollPosition _scrollPosition = null;
	
	// if any blockers are registered for this class, we should not be executing operations
	private final Set<Object> _downloadBlockers = new HashSet<Object>();
	
	// manages the collection view scroll position and dwelling
	private final CollectionScrollPositionManager _scrollPositionManager;

	public CollectionDownloadManager(Collection collection, boolean allowOperationPause, CollectionScrollPositionManager manager, SignalFactory signalFactory)
	{
		super(signalFactory);
		
		// Injection has to run before the scheduler is built below, because the scheduler is given
		// _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_collection = collection;
		_allowImmediateReprioritization = allowOperationPause;
		// This manager is passed in as the scheduler's TaskQueue, so the scheduler's tasks come
		// from add and poll here.
		_downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);
		_scrollPositionManager = manager;
		
		if (_scrollPositionManager != null)
		{
			_scrollPosition = manager.getScrollPosition();
			_scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
		}
		else
		{
			// Without a scroll position manager, the position stays fixed at focus index 0, built
			// from the leading chunk. An empty viewable list gives a null element name. No scroll
			// handler is registered, and updateDownloadPriority does nothing.
			ISignalingPagedChunk leadingChunk = _collection.getChunks().getLeadingChunk();
			LinkedList<CollectionElement> viewableElements = leadingChunk.getViewableElements();
			String elementName = viewableElements.isEmpty() ? null : viewableElements.getFirst().getContentElement().getName();
			_scrollPosition = new CollectionScrollPosition(0, 0, 0, elementName, leadingChunk, viewableElements);
		}
	}
	
	/**
	 * Blockers are kept in a set, so adding the same object twice needs only one removal. Only the
	 * first blocker unsubscribes from scroll changes and pauses the scheduler.
	 */
	@Override
	public void addDownloadBlocker(Object blocker, boolean cancelActiveOperations)
	{
		synchronized (_downloadBlockers)
		{
			// if we are currently unblocked, and we are adding an initial
			// blocker -- we need to pause the download scheduler
			if (_downloadBlockers.isEmpty())
			{
				if (_scrollPositionManager != null)
					_scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
					
				_downloadScheduler.pause();
			}
				
			_downloadBlockers.add(blocker);
		}
			
		// if requested, cancel the running tasks as well as pause the scheduler
		if (cancelActiveOperations)
		{
			// The running set is read before the scheduler forgets it. Each cancelled operation
			// then reports CANCELLED, and its state handler drops it from the pending map and the
			// tree.
			Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
			
			_downloadScheduler.clearRunningTasks();
			for (ArticleDownloadFutureTask task : runningTasks)
				task.request.operation.cancel();
		}
	}
	
	/**
	 * Scroll events and the scheduler only resume once the last blocker is gone. Until then, both
	 * stay off.
	 */
	@Override
	public void removeDownloadBlocker(Object blocker)
	{
		synchronized (_downloadBlockers)
		{
			_downloadBlockers.remove(blocker);
			
			// only when we have no blockers do we resume getting
			// position changed events and starting download operations
			if (_downloadBlockers.isEmpty())
			{
				if (_scrollPositionManager != null)
					_scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
					
				_downloadScheduler.resume();
			}
		}
	}
	
	@Override
	Entity getEntity()
	{
		return _collection;
	}
	
	/**
	 * Pending state follows _pendingArticleTasks, not _operationTree. A task already handed out by
	 * poll still counts as pending until its operation finishes.
	 */
	private synchronized void updateHasPendingDownloads()
	{
		setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
	}
	
	/**
	 * The tree is keyed by viewable index, so a task with an index already in the tree replaces
	 * the earlier entry. This always returns true.
	 */
	@Override
	public synchronized boolean add(ArticleDownloadFutureTask task)
	{
		final ArticleDownloadRequest request = task.request;
		
		DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());
		// add the download to the priority tree
		_operationTree.put(request.viewableIndex, task);
		
		return true;
	}
	
	/**
	 * Once we are done scrolling, we may have a new set of viewable elements.
	 * Update the viewable index for each pending download and re-add to the tree.
	 */
	public synchronized void updateDownloadPriority()
	{
		// With no scroll position manager the indices cannot change, so the tree is left as it is.
		if (_scrollPositionManager == null)
		{
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Not re-indexing download priorities. Scroll position manager is null.");
			return;
		}
		
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");
		
		// stop downloads so we can safely re-index
		_downloadScheduler.pause();
		
		// iterate over the existing tree and build up a map of new indices to preserve
		TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = 
				(TreeMap<Integer, ArticleDownloadFutureTask>)_operationTree.clone();
		// The tree is emptied after cloning, so every entry is put back under its new index. If
		// two articles map to the same new index, only the one visited later stays.
		_operationTree.clear();
		CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
		for (Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet())
		{
			ArticleDownloadFutureTask value = entry.getValue();
			String articleName = value.request.article.getName();
			int viewableIndex = scrollPosition.getViewablePosition(articleName);
			
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s",
					value.request.viewableIndex, viewableIndex, articleName);
			
			// The request itself is updated, because the state handler removes tree entries by
			// request.viewableIndex.
			value.request.viewableIndex = viewableIndex;
			_operationTree.put(viewableIndex, value);
		}
		
		// if the download blockers are empty, resume the scheduler so we can continue downloading
		if (_downloadBlockers.isEmpty())
			_downloadScheduler.resume();
	}
	
	/**
	 * This manager adds itself as a blocker and never removes it, so the scheduler stays paused
	 * for good. The pending map is not cleared here; entries leave it as each cancelled operation
	 * reports CANCELLED.
	 */
	public void purgeAndDestroy()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");
		
		// stop downloads
		addDownloadBlocker(this, true);
		
		synchronized (this)
		{
			// clear the tree
			_operationTree.clear();
			_operationTasksToCancel.clear();
			
			// cancel any in-progress operations
			for (ArticleDownloadFutureTask task : _pendingArticleTasks.values())
			{
				task.request.operation.cancel();
			}
		}
	}
	
	@Override
	public synchronized ArticleDownloadFutureTask poll()
	{
		// Returns null when the tree is empty. The chosen entry is removed, so each queued task is
		// handed out once.
		Entry<Integer, ArticleDownloadFutureTask> startingEntry = getHighestPriorityEntry();
		ArticleDownloadFutureTask nextTask = null;
		
		if (startingEntry == null)
		{
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
		}
		else
		{
			nextTask = startingEntry.getValue();
			DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", 
					nextTask.request.article.getId(), nextTask.request.type, startingEntry.getKey());
			
			
			// remove the found entry
			_operationTree.remove(startingEntry.getKey());
		}
		
		return nextTask;
	}
	
	/**
	 * True when the test task is closer to the focus index than at least one given task, or
	 * equally close with a lower type ordinal. An empty set gives false.
	 */
	private boolean isTaskHigherPriority(ArticleDownloadFutureTask taskToTest, Set<ArticleDownloadFutureTask> tasks)
	{
		boolean result = false;
		int articleDistance = getTaskDistance(taskToTest);
		
		for (ArticleDownloadFutureTask task : tasks)
		{
			int articleDistanceTest = getTaskDistance(task);
			if (articleDistance < articleDistanceTest
					|| (articleDistance == articleDistanceTest && taskToTest.request.type.ordinal() < task.request.type.ordinal()))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	private int getTaskDistance(ArticleDownloadFutureTask task)
	{
		// Example: focus index 5 and viewable index 2 give a distance of 3.
		return Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
	}
	
	/**
	 * Picks the tree entry nearest the current focus index, comparing the nearest entry with the
	 * key just below it. Example: focus 5 with keys 3 and 7. The start entry is 7 (ties prefer the
	 * ceiling), the left entry is 3, and both are 2 away. The type ordinals are equal, so 7 wins.
	 */
	private synchronized Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry()
	{		
		Entry<Integer, ArticleDownloadFutureTask> resultEntry = null;
		
		// determine closest priority article index
		int articleFocusIndex = _scrollPosition.getFocusIndex();
		Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);
		
		// after determining the entry closest to the focus index, compare it with
		// the entry just below it to find the highest priority download
		if (startEntry != null)
		{
			final int startIndex = startEntry.getKey();
			DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);
			
			// The left entry is the next lower key even when the start entry is below the focus.
			// Example: focus 5 with keys 2 and 4 gives start 4 and left 2, and 4 wins at distance
			// 1.
			Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);
			Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
			Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;
			Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
			
			int distanceLeft = Integer.MAX_VALUE;
			int distanceRight = Integer.MAX_VALUE;
			int articleDistance = Integer.MAX_VALUE;
			
			boolean doneSearchingLeft = (left == null);
			boolean doneSearchingRight = (right == null);
			
			// Each ARTICLE branch marks its side done, so the loop makes one pass. Any other task
			// type throws.
			while (!doneSearchingLeft || !doneSearchingRight)
			{
				DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, 
						"doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", 
						doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);
				
				
				if (!doneSearchingRight)
				{
					ArticleDownloadFutureTask.DownloadTaskType type = right.getValue().request.type;
					
					switch (type)
					{
					case ARTICLE:
						articleDistance = Math.abs(right.getKey() - articleFocusIndex);
						if (articleDistance <= distanceRight)
						{
							nearestRight = right;
							distanceRight = articleDistance;
						}
						doneSearchingRight = true;
						
						DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
						
						break;
					default:
						throw new IllegalStateException("Unhandled task type: " + type);
					}
				}
				
				if (!doneSearchingLeft)
				{
					ArticleDownloadFutureTask.DownloadTaskType type = left.getValue().request.type;
					
					switch (type)
					{
					case ARTICLE:
						articleDistance = Math.abs(left.getKey() - articleFocusIndex);
						if (articleDistance <= distanceLeft)
						{
							nearestLeft = left;
							distanceLeft = articleDistance;
						}
						doneSearchingLeft = true;
						
						DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
						
						break;
					default:
						throw new IllegalStateException("Unhandled task type: " + type);
					}
				}
			}
			
			if (nearestRight != null && nearestLeft != null)
			{
				// if our distances to the focus index are equal, go with the entry with the lower task type ordinal
				if (distanceRight == distanceLeft)
				{
					if (nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal())
						resultEntry = nearestLeft;
					else
						resultEntry = nearestRight;
				}
				else
					resultEntry = distanceRight >= distanceLeft ? nearestLeft : nearestRight;
			}
			else if (nearestRight != null)
				resultEntry = nearestRight;
			else if (nearestLeft != null)
				resultEntry = nearestLeft;
			else
			{
				// if we have a start entry, we should always have at least one
				// other entry, that is the highest priority or we should return null
				throw new IllegalStateException("If we have a starting entry, we should always have a task to return. " +
						"Otherwise, the download operation tree should be empty.");
			}
		}
		
		return resultEntry;
	}
	
	/**
	 * Returns the key nearest to index, preferring the higher key on a tie. If index is itself a
	 * key, floor and ceiling are the same entry. An empty tree gives null.
	 */
	private Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(
			TreeMap<Integer, ArticleDownloadFutureTask> tree, int index)
	{
		Entry<Integer, ArticleDownloadFutureTask> nearestHigh = tree.ceilingEntry(index);
		Entry<Integer, ArticleDownloadFutureTask> nearestLow = tree.floorEntry(index);
		Entry<Integer, ArticleDownloadFutureTask> result = null;
	
		if (nearestHigh != null && nearestLow != null)
		{
			int diff = (Math.abs(nearestHigh.getKey() - index) - Math.abs(nearestLow.getKey() - index));
			result = diff <= 0 ? nearestHigh : nearestLow;
		}
		else if (nearestHigh != null)
			result = nearestHigh;
		else if (nearestLow != null)
			result = nearestLow;
		
		return result;
	}
	
	/**
	 * When the focus index of the scroll position changes, we may have a new set of viewable
	 * articles to prioritize. The reprioritization is posted with a short delay.
	 */
	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = 
			new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
	{
		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> data)
		{
			if ("scrollPosition".equals(data.getPropertyName()))
			{
				CollectionScrollPosition oldScrollPosition = (CollectionScrollPosition)data.getOldValue();
				// _scrollPosition is volatile and is replaced before any reprioritization is
				// posted. Later priority reads therefore use the new focus index.
				_scrollPosition = (CollectionScrollPosition)data.getNewValue();
				
				// if the user scrolled to a new position, we have new visible elements and need to sort the operation queue
				if (oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex())
					_threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
			}
		}
	};
	
	private final Runnable _reprioritizeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// When this flag is false, the runnable does nothing. Requests queued by
			// cancelDownloadRequest are then never acted on here.
			if (_allowImmediateReprioritization)
			{
				// we no longer want to process any of the existing pending
				// download operations because our position has changed and 
				// the priority is no longer correct, pause the scheduler
				_downloadScheduler.pause();
				
				synchronized(CollectionDownloadManager.this)
				{
					// first, cancel the download tasks which were scheduled to be cancelled
					for (ArticleDownloadFutureTask task : _operationTasksToCancel.values())
					{
						DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s", 
								task.request.article);
						task.request.operation.cancel();
						// The entry is removed under the request's current index, which may have
						// been changed by updateDownloadPriority.
						_operationTree.remove(task.request.viewableIndex);
					}
					
					_operationTasksToCancel.clear();
				}
				
				
				// Running tasks are read outside the lock. Priority is then compared against
				// whatever the scheduler holds at that moment.
				Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
				
				// now get the new highest priority entry so we can re-prioritize. We will pause
				// the running operations if this entry is higher in priority than any of them
				Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();
				ArticleDownloadFutureTask nextTask = entry == null ? null : entry.getValue();
				
				if (nextTask == null || runningTasks.isEmpty())
				{
					DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
				}
				else if (isTaskHigherPriority(nextTask, runningTasks))
				{
					// once we know this is a higher priority task, we:
					//		1) clear the download scheduler's running tasks so that we can continue executing
					//		when the scheduler resumes
					//		2) pause any currently running tasks
					DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. "
							+ "We will pause the currently running operation.");
					// Running tasks are cleared before their operations are paused. This frees the
					// scheduler to start the higher-priority task, and each PAUSED handler puts a
					// clone of its task back in the queue.
					_downloadScheduler.clearRunningTasks();
					
					for (ArticleDownloadFutureTask task : runningTasks)
					{
						task.request.operation.pause();
					}
				}
				else
				{
					DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
				}
				
				// since we paused the scheduler at the beginning of the reprioritization, we should
				// lastly unpause it allowing remaining tasks to process
				synchronized (_downloadBlockers)
				{
					if (_downloadBlockers.isEmpty())
						_downloadScheduler.resume();
				}
			}
		}
	};
	
	// Requests a download operation for the specified article, or returns the pending
	// one for the collection element. If checkForUpdate is set, an update-and-download
	// operation list is created instead of a download-and-parse operation bucket.
	public Operation requestArticleDownload(Collection collection, CollectionElement collectionElement, Article article, 
			final int viewableIndex, boolean checkForUpdate)
	{
		// A negative index is rejected before any operation is created.
		if (viewableIndex < 0)
			throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
		
		// This fast check runs without holding the lock, so it is repeated under the lock before
		// registering.
		Operation<OperationProgress> pendingOperation = getPendingOperation(collectionElement);
		
		if (pendingOperation != null)
		{
			return pendingOperation;
		}
		else
		{
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", 
					viewableIndex, article.getId());
			
			Operation<OperationProgress> newOperation;
			
			if (checkForUpdate)
			{
				newOperation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(
						collection, collectionElement, article,
						false);
			}
			else
			{
				newOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(
						article, collectionElement, 
						false);
			}

			final ArticleDownloadRequest request = new ArticleDownloadRequest(
					ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, 
					article, viewableIndex, newOperation);
			final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);
			
			final Handler<Operation<OperationProgress>> stateChangedHandler = new Handler<Operation<OperationProgress>>()
			{
				@Override
				public void onDispatch(Operation<OperationProgress> data)
				{
					switch(data.getState())
					{
					case COMPLETED:
					case FAILED:
					case CANCELLED:
						synchronized(CollectionDownloadManager.this)
						{
							_pendingArticleTasks.remove(collectionElement);
							_operationTree.remove(request.viewableIndex);
							updateHasPendingDownloads();
						}
						
						break;
					case PAUSED:
						DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s", article.getId());
						
						// A paused download ends its current future, and a clone goes back into
						// the queue. It will run again when its priority allows.
						task.cancel(true);
						_downloadScheduler.schedule(task.clone());

						break;
					default: // do nothing
					}
				};
			};
			
			// add the state-changed handler so we can remove the operation
			// from our download map when it completes
			request.setStateChangedHandler(stateChangedHandler);
			// The handler is attached before the task is registered or scheduled, so no state
			// change of the new operation is missed.
			newOperation.getStateChangeSignal().add(stateChangedHandler);
				
			synchronized(this)
			{
				// Another caller may have registered this element since the first check. In that
				// case the operation just built is cancelled and the existing one returned.
				pendingOperation = getPendingOperation(collectionElement);
				
				if (pendingOperation != null)
				{
					// return the operation and cancel the newly created one 
					newOperation.getStateChangeSignal().remove(stateChangedHandler);
					newOperation.cancel();
					return pendingOperation;
				}
				else
				{
					_pendingArticleTasks.put(collectionElement, task);
					updateHasPendingDownloads();
				}
			}
			
			_downloadScheduler.schedule(task);
			// The new request may outrank a running download, so a reprioritization is posted each
			// time one is added.
			_threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
			
			return request.operation;
		}
	}
	
	/**
	 * Returns null when no task is pending for the element.
	 */
	private synchronized Operation<OperationProgress> getPendingOperation(CollectionElement collectionElement)
	{
		Operation<OperationProgress> pendingOperation = _pendingArticleTasks.containsKey(collectionElement) 
				? _pendingArticleTasks.get(collectionElement).request.operation : null;
		return pendingOperation;
	}
	
	/**
	 * Schedules the pending article download for the given collection element
	 * to be cancelled on the next reprioritization.
	 * 
	 * @param collectionElement the element whose download request should be cancelled
	 */
	public synchronized void cancelDownloadRequest(CollectionElement collectionElement)
	{
		// Only ARTICLE tasks are marked, and nothing is cancelled here. The element stays pending
		// until the next reprioritization run cancels it.
		ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);
		
		if (task != null && task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE)
		{
			_operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
		}
	}
}
