/*
 * Builds an operation list that unpins every collection version sharing the given collection's
 * entity id. getItems asks PinManager for the versions that can be unpinned and drops the ones
 * whose pin state is already NONE. For a user-initiated unpin, it records a cancelled-download
 * event for each version still pinning. Each remaining version is wrapped in an item whose
 * submitOperation asks PinManager to unpin it. The two injected fields must be set before getItems
 * is called.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class UnpinCollectionOperationList extends OperationList {

    @Inject PinManager _pinManager;
    @Inject CollectionEvents _collectionEvents;

    private final FilteredCollection _collection;
    /**
     * Decides only whether cancellation events are tracked. Versions are unpinned either way.
     */
    private final boolean _isUserInitiated;

    public UnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated) {
        _collection = collection;
        _isUserInitiated = isUserInitiated;
    }

    @Override
    protected OperationList.OperationListItem[] getItems() {
        // Create unpin operations for each collection version of this entity whose pin state is not NONE.
        // If this unpin operation was user initiated, track the canceled download event.
        List<OperationListItem> listItems = new ArrayList<OperationList.OperationListItem>();
        // The lookup uses only the entity id, so the collection passed to the constructor serves
        // here as a source of that id. The result is a Set, so each version yields at most one
        // item.
        Set<FilteredCollection> collections = _pinManager.getCollectionVersionsThatCanBeUnpinned(_collection.getEntityId());
        for (final FilteredCollection collection : collections) {
            if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                // Example: a version in PIN_IN_PROGRESS_SILENT with _isUserInitiated true is
                // tracked and then unpinned, while with false it is unpinned without tracking. A
                // version that is pinned but not in progress is never tracked. Tracking happens
                // while the list is built, before any unpin has run.
                if (_isUserInitiated && (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))) {
                    _collectionEvents.trackDownloadTerminatedByUserCancellation(collection);
                }
                listItems.add(new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Filtering was done when the list was built, so every item that was kept
                        // always performs its unpin.
                        return true;
                    }
                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        // Each item captures its own loop variable, so it unpins exactly the
                        // version it was built for.
                        return _pinManager.unpinCollection(collection);
                    }
                });
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for entityId=%s", listItems.size(), _collection.getEntityId());

        // When no version qualifies, this returns an empty array and the list has nothing to run.
        return listItems.toArray(new OperationListItem[listItems.size()]);
    }

}
