/*
 * Sets a filtered collection's pin state to PINNED_WITH_ERROR and persists it. If that state is
 * already set it skips the write, so a repeated run changes nothing.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection.PinState;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;

	public SetPinnedWithErrorOperation(FilteredCollection collection)
	{
		super(true);
		
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable 
	{
		// Example: a collection in PIN_IN_PROGRESS becomes PINNED_WITH_ERROR and is persisted. A
		// second run finds the state set and writes nothing.
		if(!_collection.isPinStateSet(PinState.PINNED_WITH_ERROR))
		{
			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED_WITH_ERROR, _collectionId);
			_collection.setPinState(_key, this, PinState.PINNED_WITH_ERROR);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() 
	{
		return _collectionId;
	}

}
