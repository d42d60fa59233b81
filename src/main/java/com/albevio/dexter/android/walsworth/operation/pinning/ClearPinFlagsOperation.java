/*
 * Clears a filtered collection's pin state by setting it to PinState.NONE and persisting the
 * collection, as an operation whose thread is described by the collection id.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;

    private final String _collectionId;

    public ClearPinFlagsOperation(final FilteredCollection collection) {
        super(true);
        _collection = collection;
        // The id is read once at construction, so getThreadDescription returns it without going
        // back to the collection.
        _collectionId = _collection.getId();
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        // Persisted after the state change so the stored record holds NONE; a failure here
        // propagates out of doWork.
        _collection.persist();
    }
}
