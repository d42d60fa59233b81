/*
 * Presents a wrapped paged chunk with every element whose entity id the visibility map marks false
 * left out. It keeps two filtered lists: one of all kept elements and one of the kept elements
 * that are viewable. Paging, operation, id and key calls pass straight to the wrapped chunk. The
 * lists are filled on the first read by filterChunk. After that, a handler on the wrapped chunk's
 * added signal filters each new batch, stores it, and re-dispatches it on this object's own signal
 * with this object as the source.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilteredPagedChunk implements ISignalingPagedChunk {
	
	/**
	 * Source of all elements and of the paging state; the constructor subscribes to its added
	 * signal.
	 */
	public final ISignalingPagedChunk _unfilteredChunk;
	
	private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;
	
	/**
	 * Maps an entity id to its visibility; it may be null, in which case every element is kept.
	 */
	private final Map<String, Boolean> _visibilityMap;
	/**
	 * Set only under both list locks, so the initial copy from the wrapped chunk runs once.
	 */
	private boolean _hasFiltered = false;
	
	/**
	 * Kept elements in the wrapped chunk's order; the viewable list holds the isViewable subset in
	 * the same order, and each list is guarded by locking on itself.
	 */
	private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
	private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();
	
	public FilteredPagedChunk(ISignalingPagedChunk unfilteredChunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
		_unfilteredChunk = unfilteredChunk;
		_visibilityMap = visibilityMap;
	
		_elementsAddedSignal = signalFactory.createSignal();
		// Batches added to the wrapped chunk after construction reach the handler even before this
		// chunk is first read.
		unfilteredChunk.getElementsAddedSignal().add(_elementsAddedHandler);
	}
	
	/** Lazily copies the unfiltered chunk's current elements through the visibility filter, once. */
	private void filterChunk() {
		// Locks are taken in the same order as in the added handler, so the two paths never each
		// hold one lock while waiting for the other.
		synchronized (_filteredElements) {
			synchronized (_filteredViewableElements) {
				if (! _hasFiltered) {
					_hasFiltered = true;
					
					addElementsToBack(_unfilteredChunk.getElements());
				}
			}
		}
	}
	
	private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
		@Override
		public void onDispatch(ChunkElementsAddedData eventObject) {
			synchronized (_filteredElements) {
				synchronized (_filteredViewableElements) {
					// The batch is filtered and dispatched to listeners even before the first
					// pass; only the stored copies are dropped.
					ChunkElementsAddedData filteredData = addElements(eventObject);
					if (! _hasFiltered) {
						// The first filter pass copies these elements from the wrapped chunk.
						_filteredElements.clear();
						_filteredViewableElements.clear();
					}
					_elementsAddedSignal.dispatch(filteredData);
				}
			}
		}
	};

	/**
	 * Builds a new event that holds only the kept elements, with this chunk as the source and the
	 * wrapped event's location unchanged.
	 */
	private ChunkElementsAddedData addElements(ChunkElementsAddedData eventObject) {
		List<CollectionElement> elements;
		if (eventObject.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
			elements = addElementsToFront(eventObject.elementsAdded);
		} else {
			elements = addElementsToBack(eventObject.elementsAdded);
		}
		
		return new ChunkElementsAddedData(this, elements, eventObject.locationAdded);
	}
	
	/**
	 * Walks the batch backwards and inserts each kept element at index 0, so the batch keeps its
	 * order ahead of existing elements: adding [a,b,c] with b hidden in front of [x] gives [c,x],
	 * then [a,c,x].
	 */
	private List<CollectionElement> addElementsToFront(List<CollectionElement> unfilteredElements) {
		List<CollectionElement> addedElements = new ArrayList<CollectionElement>();
		for (int i = unfilteredElements.size() - 1; i >= 0; i--) {
			CollectionElement element = unfilteredElements.get(i);
			String entityId = element.getContentElement().getEntityId();
			// Only an entry mapped to false hides an element; a null map or a missing id keeps it.
			if (_visibilityMap == null || ! _visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
				addedElements.add(0, element);
				
				_filteredElements.add(0, element);
				if (element.isViewable()) {
					_filteredViewableElements.add(0, element);
				}
			}
		}
		return addedElements;
	}
	
	/**
	 * Appends kept elements in their incoming order.
	 */
	private List<CollectionElement> addElementsToBack(List<CollectionElement> unfilteredElements) {
		List<CollectionElement> addedElements = new ArrayList<CollectionElement>();
		for (CollectionElement element : unfilteredElements) {
			String entityId = element.getContentElement().getEntityId();
			if (_visibilityMap == null || ! _visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
				addedElements.add(element);
				
				_filteredElements.add(element);
				if (element.isViewable()) {
					_filteredViewableElements.add(element);
				}
			}
		}
		return addedElements;
	}

	@Override
	public boolean isEmpty() {
		return _unfilteredChunk.isEmpty();
	}
	
	@Override
	public boolean isComplete() {
		return _unfilteredChunk.isComplete();
	}

	@Override
	public int totalSize() {
		filterChunk();

		int size;
		// For example, a complete wrapped chunk of 10 elements with 3 hidden gives 7, while an
		// incomplete one returns the wrapped total, which still counts hidden elements.
		if (isComplete()) {
			synchronized (_filteredElements) {
				size = _filteredElements.size();
			}
		} else {
			size = _unfilteredChunk.totalSize();
		}
		return size;
	}

	@Override
	public int pageSize() {
		return _unfilteredChunk.pageSize();
	}

	@Override
	public int currentSize() {
		filterChunk();
		
		synchronized (_filteredElements) {
			return _filteredElements.size();
		}
	}

	@Override
	public int currentViewableSize() {
		filterChunk();
		
		synchronized (_filteredViewableElements) {
			return _filteredViewableElements.size();
		}
	}
	
	@Override
	public void loadMore(ModificationKey key, LoadMoreOption loadMore) throws DistributionException {
		_unfilteredChunk.loadMore(key, loadMore);
	}

	@Override
	public int getId() {
		return _unfilteredChunk.getId();
	}
	
	@Override
	public CollectionElement getViewableElement(int index) {
		filterChunk();
		
		synchronized (_filteredViewableElements) {
			// The index counts only kept, viewable elements, not positions in the wrapped chunk.
			return _filteredViewableElements.get(index);
		}
	}

	@Override
	public LinkedList<CollectionElement> getElements() {
		filterChunk();
		synchronized (_filteredElements) {
			// Returns a copy taken under the lock, so callers can iterate it without holding the
			// lock.
			return new LinkedList<CollectionElement>(_filteredElements);
		}
	}

	@Override
	public List<CollectionElement> getElementsClone() {
		// Already a fresh copy, so no further cloning is needed.
		return getElements();
	}

	@Override
	public LinkedList<CollectionElement> getViewableElements() {
		filterChunk();
		synchronized (_filteredViewableElements) {
			return new LinkedList<CollectionElement>(_filteredViewableElements);
		}
	}

	@Override
	public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
		return _elementsAddedSignal;
	}

	@Override
	public String getPrevPage() {
		return _unfilteredChunk.getPrevPage();
	}

	@Override
	public String getNextPage() {
		return _unfilteredChunk.getNextPage();
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _unfilteredChunk.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_unfilteredChunk.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_unfilteredChunk.operationComplete(operation);
	}
	
	@Override
	public boolean validateKey(ModificationKey key) {
		return _unfilteredChunk.validateKey(key);
	}
	
	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + ":" + hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]";
	}
}
