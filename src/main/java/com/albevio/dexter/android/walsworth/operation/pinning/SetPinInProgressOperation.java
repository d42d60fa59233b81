/*
 * Moves a filtered collection into an in-progress pin state and persists it, unless it is already
 * PINNED. The silent flag picks PIN_IN_PROGRESS_SILENT over PIN_IN_PROGRESS.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection.PinState;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;
	private final boolean _isSilent;

	public SetPinInProgressOperation(FilteredCollection collection, boolean isSilent)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
		_isSilent = isSilent;
	}

	@Override
	protected void doWork() throws Throwable 
	{
		// an already pinned collection keeps its state
		if(!_collection.isPinStateSet(PinState.PINNED))
		{
			PinState newState = null;
			if(_isSilent)
				newState = PinState.PIN_IN_PROGRESS_SILENT;
			else
				newState = PinState.PIN_IN_PROGRESS;
			
			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", newState, _collectionId);
			// Example: with isSilent true and state NONE, the collection gets
			// PIN_IN_PROGRESS_SILENT and is persisted. With state PINNED, nothing is written.
			_collection.setPinState(_key, this, newState);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() 
	{
		// Labels the thread with the collection id captured at construction.
		return _collectionId;
	}

}
