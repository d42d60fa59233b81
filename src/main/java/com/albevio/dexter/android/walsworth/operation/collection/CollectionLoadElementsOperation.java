/*
 * Operation that loads a collection's elements at the given LoadAtTarget and then persists the
 * collection, both synchronously inside doWork.
 */
package com.albevio.dexter.android.walsworth.operation.collection;

import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void> {

    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;

    public CollectionLoadElementsOperation(
            Collection collection,
            LoadAtTarget loadAtTarget) {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable {
        // persist runs only after loadAtSync returns. If the load throws, nothing is persisted and
        // the throwable leaves doWork.
        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }

}
