/*
 * Clears the pin state of one filtered collection and removes the purge blocks that the collection
 * holds. doWork first sets the pin state to NONE and persists it. It then registers itself as a
 * purge-operation blocker, unregisters the collection as a blocker of each Purgeable child in
 * every chunk, and then of the collection itself. Finally it lifts its own blocker and dismisses
 * the collection's swipeable download notification. Both injected fields must be filled before
 * doWork runs.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress> {

    @Inject PinUtils _pinUtils;
    @Inject PurgeManager _purgeManager;

    /**
     * Captured once at construction, so that logging and getThreadDescription can read the id
     * without calling the collection again.
     */
    private final String _collectionId;
    private final FilteredCollection _collection;

    public UnpinCollectionOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

        // Set the pin state right away
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        // Persisting before any purge work means the NONE state is stored even if a later step
        // throws.
        _collection.persist();

        // Add this as a purge operation blocker while the purge blockers are being changed
        _purgeManager.addPurgeOperationBlocker(this);

        // Now go through and remove all children from purge blocker lists using this collection
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        // Only the chunks that getChunks returns are visited. With no chunks, only the collection
        // itself is unregistered.
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElements();
            for (CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                // Elements that are not Purgeable are skipped. A null content element fails
                // instanceof, so it is skipped as well.
                if (contentElement instanceof Purgeable) {
                    // The collection is passed as the blocker. Only this collection's hold on the
                    // element is dropped, and holds from other collections remain.
                    _purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection, true, false);
                }
            }
        }

        // Now remove the collection itself as a purge blocker
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
        // The blocker is removed only after every unregister call, so purge operations stay held
        // off for the whole change.
        _purgeManager.removePurgeOperationBlocker(this);

        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    /**
     * Reports the collection id captured in the constructor.
     */
    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
