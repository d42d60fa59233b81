/*
 * Contract for a page-loaded sequence of collection elements. It exposes previous and next page
 * tokens, page, total and current size counts, and both full and viewable element lists. Added
 * elements are announced through a Signal of ChunkElementsAddedData. loadMore takes a modification
 * key and a LoadMoreOption.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import com.albevio.dexter.android.walsworth.model.ChunkElementsAddedData;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {

    /**
     * Option passed to loadMore to choose which load it performs.
     */
    public enum LoadMoreOption {
        INIT, PREV, NEXT
    }

    public int getId();

    public String getPrevPage();

    public String getNextPage();

    public Signal<ChunkElementsAddedData> getElementsAddedSignal();

    public LinkedList<CollectionElement> getElements();

    public List<CollectionElement> getElementsClone();

    public int pageSize();

    public int totalSize();

    public int currentSize();

    public int currentViewableSize();

    public LinkedList<CollectionElement> getViewableElements();

    public CollectionElement getViewableElement(int position);

    public boolean isEmpty();

    public boolean isComplete();

    /**
     * DistributionException is checked, so every caller must handle it or rethrow it.
     */
    public void loadMore(ModificationKey modificationKey, LoadMoreOption type) throws DistributionException;
}
