/*
 * Fetches every remaining page of a collection, one page at a time, so later pinning steps see it
 * fully loaded. doWork takes the leading chunk and asks the collection to load its next page. It
 * waits for that load, then re-reads the leading chunk, repeating until the chunk reports
 * complete. A failed page load ends this operation by throwing the load's error.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk.LoadMoreOption;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress>
{
	private final Collection _collection;
	private final String _collectionId;
	
	public PinCollectionPagedChunksOperation(Collection collection)
	{
		super(false);
		// Cancelable and pausable, so checkForInterruption in the loop can stop it between pages.
		_isCancelable = true;
		_isPausable = true;
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable 
	{
		ISignalingPagedChunk nextChunk = _collection.getLeadingChunk();
		// A chunk that is already complete on entry skips the loop and only logs.
		while(!nextChunk.isComplete()) 
		{
			// Checked once before each fetch, so a cancel or pause takes effect between page
			// loads, not in the middle of one.
			checkForInterruption();
			
			DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s", 
					        nextChunk.currentSize(),
					        nextChunk.totalSize(),
					        _collectionId);
			
			CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(nextChunk, LoadMoreOption.NEXT);						
			op.waitForCompletion();
			// A failed load with no throwable still fails this operation, with a message naming
			// the collection id.
			if(op.getState() == OperationState.FAILED)
			{
				Throwable throwable = op.getThrowable();
				if(throwable != null)
					throw throwable;
				else 
					throw new Exception("Failed to fetch the next page of collection " + _collectionId);
			}
			
			// Re-read after each load instead of reusing nextChunk, so the loop tests whatever
			// chunk the collection now reports as leading.
			nextChunk = _collection.getLeadingChunk();
		}
		
		DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s", 
		        nextChunk.currentSize(),
		        nextChunk.totalSize(),
		        _collectionId);
	}

	@Override
	public String getThreadDescription() 
	{
		return _collectionId;
	}
}
