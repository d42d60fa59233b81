/*
 * Declares a list of paged chunks: loading one at a target, applying updater changes, merging
 * overlapping chunks, and signals for chunks added, removed or merged.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList {

	void handleUpdate(PagedChunkUpdater updater);
	/**
	 * Declared to throw any Throwable, so callers must handle checked failures as well as
	 * unchecked ones.
	 */
	ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;
	
	Signal<ISignalingPagedChunk> getChunkAddedSignal();
	Signal<ISignalingPagedChunk> getChunkRemovedSignal();
	Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
	
	void mergeChunkIfOverlapped(PagedChunkUpdater updater);
	
	ISignalingPagedChunk getLeadingChunk();
	
	List<ISignalingPagedChunk> getChunks();
}
