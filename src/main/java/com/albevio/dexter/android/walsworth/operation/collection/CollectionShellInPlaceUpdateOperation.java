/*
 * Operation that updates a collection in place from a descriptor, limited to the case where both
 * the collection and the descriptor are still shells. It is built with the two objects and does
 * nothing else.
 */
package com.albevio.dexter.android.walsworth.operation.collection;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class CollectionShellInPlaceUpdateOperation extends Operation<OperationProgress> {

    private final Collection _collection;
    private final CollectionDescriptor _descriptor;

    public CollectionShellInPlaceUpdateOperation(
            Collection collection,
            CollectionDescriptor descriptor
    ) {
        super(true);
        _collection = collection;
        _descriptor = descriptor;
    }

    @Override
    protected void doWork() throws Throwable {

        // Only update in place while both the descriptor and the collection are still shells.
        if (_descriptor.isShell && _collection.isShell()) {
            // When either side is no longer a shell, doWork returns without any change. For
            // example, a shell descriptor paired with a fully loaded collection leaves that
            // collection untouched. The inherited _key is passed through to updateWith.
            _collection.updateWith(_key, null, _descriptor, false);
        }
    }

}
