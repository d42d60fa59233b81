/*
 * Builds the ordered list of steps that pins one version of a collection and retires its earlier
 * pinned versions. getItems returns, in this order, one clear-pin-flags step per prior pinned
 * version and four steps on this version. Those four mark the pin in progress, fetch all pages,
 * download the elements and mark it pinned. The list ends with one unpin step per prior version.
 * Each step re-reads the pin state when asked whether it must run, so earlier steps decide which
 * later ones run. Prior versions are looked up once through the injected database helper and
 * cached, so the injected fields must be set before getItems.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection.PinState;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionOperationList extends OperationList 
{
	@Inject OperationFactory _operationFactory;
	@Inject PinUtils _pinUtils;
	@Inject PinManager _pinManager;
	@Inject DatabaseUtils _databaseUtils;
	
	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;
	/**
	 * Decides whether the in-progress state becomes PIN_IN_PROGRESS_SILENT or PIN_IN_PROGRESS.
	 */
	private final boolean _isSilent;
	
	/**
	 * Null until the first priorPinnedVersions call. After that, both prior-version builders share
	 * the same cached list.
	 */
	private List<FilteredCollection> _priorPinnedVersions;
	
	public PinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent)
	{
		_collectionElement = collectionElement;
		_collection = collection;
		_isSilent = isSilent;
	}
	
	public Collection getCollection()
	{
		return _collection;
	}
	
	private List<FilteredCollection> priorPinnedVersions()
	{
		if(_priorPinnedVersions == null) 
		{
			// Asks for the other versions of the same entity, excluding this one by id.
			_priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());

			// remove the "unpinned" versions -- i.e. if a collection wasn't
			// ever pinned to begin with, it doesn't need an unpin operation
			// active -- only interested in the previously pinned/pinning versions
			for(Iterator<FilteredCollection> iter = _priorPinnedVersions.iterator(); iter.hasNext();)
			{
				FilteredCollection collection = iter.next();
				// Example: prior versions A in state NONE and B in state PINNED leave only B in
				// the list.
				if(collection.isPinStateSet(PinState.NONE))
					iter.remove();
			}
		}
		return _priorPinnedVersions;
	}
	
	
	// these 2 methods operate on the previous versions
	private List<OperationListItem> clearPinFlagsOnPriorVersions()
	{
		List<OperationListItem> ops = new ArrayList<OperationListItem>();
		List<FilteredCollection> priorVersions = priorPinnedVersions();
		for(final FilteredCollection priorVersion : priorVersions)
		{
			ops.add(new OperationListItem()
				{
					// Always true, so the clear operation is resumed for every kept prior version.
					@Override public boolean needsToPerformOperation() { return true; }
					
					@Override
					public Operation<OperationProgress> submitOperation() throws Exception 
					{
						Operation<OperationProgress> op = priorVersion.getOrCreateClearPinFlagsOperation();
						op.resume();
						return op;
					}
					
					// failures on prior versions are ignored
					@Override
					public void onFailure(Operation operation) throws Exception {}
				});
		}
		return ops;
	}
	
	private List<OperationListItem> unpinPriorVersions()
	{
		List<OperationListItem> ops = new ArrayList<OperationListItem>();
		List<FilteredCollection> priorVersions = priorPinnedVersions();
		for(final FilteredCollection priorVersion : priorVersions)
		{
			ops.add(new OperationListItem()
				{
					// Evaluated when the step is reached, so a prior version whose state has
					// become NONE by then is skipped.
					@Override public boolean needsToPerformOperation() { return !priorVersion.isPinStateSet(PinState.NONE); }
					
					@Override
					public Operation<OperationProgress> submitOperation() throws Exception 
					{
						// Unlike the other steps, this returns the pin manager's operation without
						// starting or resuming it here.
						return _pinManager.unpinCollection(priorVersion);
					}
					
					// failures on prior versions are ignored
					@Override
					public void onFailure(Operation operation) throws Exception {}
				});
		}
		return ops;
	}
	
	@Override
	protected OperationListItem[] getItems()
	{
		OperationListItem setPinInProgress = new OperationListItem() 
		{
			@Override
			public boolean needsToPerformOperation() 
			{
				// NONE means we've just started
				// PINNED_WITH_ERROR means we have something to retry
				return _collection.isPinStateSet(PinState.NONE) || 
					   _collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Exception 
			{
				// Example: from NONE or PINNED_WITH_ERROR this sets an in-progress state, which is
				// what the next three steps test for. A collection already PINNED skips this step
				// and those three.
				Operation<OperationProgress> op = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
				op.resume(); // we run this AS a sub-op
				return op;
			}
		};
	
		OperationListItem downloadCollectionPagedChunks = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation() 
			{
				// This same in-progress test guards the next two steps too. Once setPinned changes
				// the state to PINNED, none of the three is needed on a later run.
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) ||
					   _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Exception 
			{
				Operation<OperationProgress> op = _collection.getOrCreatePinPagedChunksOperation();
				op.resume(); // i.e. run it as a sub-operation
				return op;
			}
			
			@Override
			public void onFailure(Operation operation) throws Exception 
			{
				// Routes the failure to the outer onFailure, which may mark the collection
				// PINNED_WITH_ERROR. setPinInProgress and setPinned keep the default failure
				// handling.
				PinCollectionOperationList.this.onFailure(operation);
			}
		};
		
		OperationListItem downloadCollectionElements = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation() 
			{
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) ||
					   _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Exception 
			{
				// This step is created fresh from the factory and started, while the state steps
				// reuse the collection's operations and resume them.
				Operation<OperationProgress> op = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
				op.start();
				return op;
			}
			
			@Override
			public void onFailure(Operation operation) throws Exception 
			{
				PinCollectionOperationList.this.onFailure(operation);
			}
		};
		
		OperationListItem setPinned = new OperationListItem() 
		{
			@Override
			public boolean needsToPerformOperation() 
			{
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) ||
					   _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Exception 
			{
				Operation<OperationProgress> op = _collection.getOrCreateSetPinnedOperation();
				op.resume();
				return op;
			}
		};
		
		
		
		// prior pinnings
		List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
		
		operationListItems.add(setPinInProgress);
		operationListItems.add(downloadCollectionPagedChunks);
		operationListItems.add(downloadCollectionElements);
		operationListItems.add(setPinned);

		// when we are pinned, we unpin the old versions
		// not pin-in-progress, because if we are cancelled, 
		// we do NOT want to unpin the old versions
		List<OperationListItem> priorUnpins = unpinPriorVersions();
		operationListItems.addAll(priorUnpins);
		
		// Example: two prior pinned versions give 2 + 4 + 2 = 8 items.
		return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
	}
	
	private void onFailure(Operation<OperationProgress> operation) throws Exception
	{		
		Throwable throwable = operation.getThrowable();
		// only unrecoverable distribution failures mark the collection as pinned with error
		if(throwable instanceof DistributionException)
		{
			// A recoverable distribution failure, or any other throwable, leaves the pin state as
			// it was.
			if(!_pinUtils.isRecoverableException((DistributionException)throwable))
			{
				Operation<OperationProgress> op = _collection.getOrCreateSetPinnedWithErrorOperation();
				op.start();
				// Blocks until the error-state operation completes before returning to the failing
				// step.
				op.waitForCompletion();
			}
		}
	}
	
	@Override
	public String getThreadDescription() 
	{
		// Labels the thread with the collection name rather than its id.
		return _collection.getName();
	}

}
