/*
 * Holds the result of one paged-chunk update: the constructor records the chunk and its
 * LoadMoreOption and starts both merged neighbors and the added-element list as null for callers
 * to set. Every field is public and unsynchronized.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater {
    public ISignalingPagedChunk prevChunkMerged;
    public ISignalingPagedChunk nextChunkMerged;
    public ISignalingPagedChunk.LoadMoreOption loadOption;
    public List<CollectionElement> elementsAdded;
    public ISignalingPagedChunk thisChunk;
    public PagedChunkUpdater (ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        this.loadOption = option;
        this.thisChunk = chunk;
        this.prevChunkMerged = null;
        this.nextChunkMerged = null;
        this.elementsAdded = null;
    }
}
