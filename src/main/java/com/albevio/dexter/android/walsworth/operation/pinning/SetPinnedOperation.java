/*
 * Sets a filtered collection's pin state to PINNED and persists it. It does nothing when PINNED is
 * already set, so a repeated run writes nothing.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection.PinState;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;

	public SetPinnedOperation(FilteredCollection collection)
	{
		super(true);
		
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable 
	{
		// Example: a collection in PIN_IN_PROGRESS is switched to PINNED and persisted. One
		// already PINNED is left untouched and not persisted again.
		if(!_collection.isPinStateSet(PinState.PINNED))
		{
			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED, _collectionId);
			_collection.setPinState(_key, this, PinState.PINNED);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() 
	{
		return _collectionId;
	}

}
