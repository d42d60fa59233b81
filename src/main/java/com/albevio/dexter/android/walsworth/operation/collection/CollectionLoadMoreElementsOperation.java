/*
 * Operation that asks a paged chunk of collection elements to load more, using the option given at
 * construction.
 */
package com.albevio.dexter.android.walsworth.operation.collection;

import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void> {

    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option) {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable {
        // The key passed in is the inherited _key field from Operation, not a value that this
        // class stores.
        _elements.loadMore(_key, _option);
    }

}
