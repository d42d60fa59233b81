/*
 * Immutable record telling listeners which elements were added to a paged chunk and whether they
 * went to its front or back. The fields are final and are set once in the constructor.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.util.List;

// Data describing elements added to a paged chunk and where they were added
public class ChunkElementsAddedData {
	public enum LocationAdded {
		FRONT,
		BACK;
	}
	public final ISignalingPagedChunk chunk;
	public final List<CollectionElement> elementsAdded;
	public final LocationAdded locationAdded;
	
	/**
	 * The list is stored by reference, not copied.
	 */
	public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded) {
		super();
		this.chunk = chunk;
		this.elementsAdded = elementsAdded;
		this.locationAdded = locationAdded;
	}
}
