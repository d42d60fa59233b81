package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ChunkElementsAddedData;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.IChunkList;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the scroll position of a collection fragment and its chunk.
 */
public class CollectionScrollPositionManager {
	// set while rotating so the saved scroll positions are not reset
	public static boolean IS_ROTATING = false;

	/**
	 * COLLECTION_FRAGMENT owns and persists the position. PINNING only mirrors positions set
	 * elsewhere and rejects every setter.
	 */
	public enum ScrollPositionManagerMode {
		COLLECTION_FRAGMENT, PINNING
	}

	// MODEL data
	private final CollectionElement _collectionElement;
	private final ScrollPositionManagerMode _managerMode;

	// the current scroll position (every time the user scrolls this variable is updated).
	private CollectionScrollPosition _scrollPosition = null;

	// Signals
	private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

	/**
	 * Constructor.
	 * 
	 * @param collectionElement
	 *            - the collection element that will hold this collections scroll position.
	 * @param managerMode
	 *            - used to determine how scroll positions are loaded, saved, assumptions about
	 *            whether to monitor for chunk merges and such.
	 * @param signalFactory
	 *            - factory to create the scroll signal.
	 * @param isDirectOpenTo
	 *            - true if the the collection was launched with an Open To parameter.
	 */
	public CollectionScrollPositionManager(CollectionElement collectionElement, Collection collection, ScrollPositionManagerMode managerMode, SignalFactory signalFactory, boolean isDirectOpenTo) {
		// Callers must pass a collection with a leading chunk. The position always ends up bound
		// to one chunk and a snapshot of its viewable elements.
		_collectionElement = collectionElement;
		_managerMode = managerMode;
		_scrollChangedSignal = signalFactory.createSignal();

		// the chunk merged signal is owned by the collection, so the handlers must be unhooked in onDestroy, else the
		// manager will never GC.
		IChunkList chunks = collection.getChunks();
		chunks.getChunkMergedSignal().add(_chunkMergedHandler);

		// if the collectionElement has a scroll position and it has a focus element id set it here
		String forceFocusElementName = null;
		// instanceof also skips a null saved position, which leaves the focus name null.
		if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
			CollectionScrollPosition tmpScrollPos = (CollectionScrollPosition) _collectionElement.getScrollPosition();
			forceFocusElementName = tmpScrollPos.getFocusEntityName();
		}

		int focusIndex = 0;
		ISignalingPagedChunk orphan = null;
		List<CollectionElement> viewableElements = null;

		// if we are not pinning this collection AND we have not entered the collection before OR the the
		// system requested 'read from the beginning' do the following:
		// (NOTE: you cannot reset the scroll positions of the collections that are pinned)
		if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT &&
				(Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) || _collectionElement.getCollection() == null)) {
			// The flag is cleared after one use, so only the first manager built after a rotation
			// keeps the saved positions. Later managers reset them again.
			if (IS_ROTATING == false) {
				// reset all the scroll positions. this is because since we are now opening this collection 'fresh' we dont want any previous
				// scroll positions to effect things.
				for (ISignalingPagedChunk chunk : chunks.getChunks()) {
					List<CollectionElement> collectionElements = chunk.getElementsClone();
					for (CollectionElement ce : collectionElements) {
						ce.resetScrollPosition();
					}
				}
			} else {
				IS_ROTATING = false;
			}


			boolean congratsIsCollection = collectionElement.isTopLevelCollection();
			// Top-level collections, and launches with an explicit Open To, keep their saved focus
			// element even when opening fresh.
			if (!congratsIsCollection && collection != null && (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) && !isDirectOpenTo) {
				// clear the focus element name since we are opening fresh.
				forceFocusElementName = null;
			}
		}

		// we have a 'forced' focus element name, query the manager's collection to find the page that element is on so it can be shown.
		// we get a reference to the chunk, so we can attach the 'elements added signal' handler later.
		if (forceFocusElementName != null) {
			for (ISignalingPagedChunk chunk : chunks.getChunks()) {
				// Copied so the check after construction can tell whether the chunk gained
				// viewable elements in the meantime.
				List<CollectionElement> viewables = new ArrayList<CollectionElement>(chunk.getViewableElements());
				for (int i = 0; i < viewables.size(); i++) {
					CollectionElement ce = viewables.get(i);
					// Element names must be non-null here. The first match wins if two elements
					// share a name.
					if (ce.getContentElement().getName().equals(forceFocusElementName)) {
						focusIndex = i;
						orphan = chunk;
						viewableElements = viewables;
						break;
					}
				}
				if (orphan != null) {
					break;
				}
			}
		}

		// if that element was not found or we are not given a valid forced element name
		// fall back to the first element of the leading chunk.
		if (orphan == null) {
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", forceFocusElementName,
					collection.getId());
			orphan = collection.getLeadingChunk();
			viewableElements = new ArrayList<CollectionElement>(orphan.getViewableElements());
			// With an empty leading chunk the focus name keeps whatever value it had, null or the
			// unmatched forced name, and the index stays 0.
			if (orphan.currentViewableSize() > 0) {
				forceFocusElementName = orphan.getViewableElement(0).getContentElement().getName();
			}
			focusIndex = 0;
		}

		// when scroll positions are initially created, we want the chunk to be updated when it gets more elements (eg. when more collections arrive)
		orphan.getElementsAddedSignal().add(_elementsAddedHandler); // reset this when chunk merges

		// create a basic scroll position, but since the chunk may have just been added it's current
		// set of viewable elements may have grown, since scroll positions can move and change best practice
		// is that scroll positions should always keep their viewable values in sync. In this case we did
		// not create a scroll position with correct viewable elements, so fix the values now.
		_scrollPosition = new CollectionScrollPosition(focusIndex, focusIndex, focusIndex, forceFocusElementName, orphan, viewableElements);
		// The chunk may have grown since the snapshot. Rebase onto a fresh copy so the indices
		// match the current list.
		if (orphan.getViewableElements().size() > viewableElements.size()) {
			_scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, orphan, new ArrayList<CollectionElement>(orphan.getViewableElements()));
		}

		// In pinning mode nothing is persisted here. The position is updated only from the
		// collection element's changed signal.
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			// we are NOT the manager of the scroll position, we will get a message (changedSignal of collection element) when something has
			// changed, update scroll position based on that event.
			_collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
		} else {
			// set the initial scroll position
			_collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
			// NOTE: kind of a hack, we push the collection element to the database to be persisted just so the scroll position is changed (persisted)
			_collectionElement.backgroundPersist();
		}

	}

	/**
	 * Called by the NavigationController and anything else that wants to set the scroll position
	 * of this collection.
	 * 
	 * @param newPosition
	 * @param descriptor
	 * @param forceSignalDispatch
	 * @param forceSetToNewScrollPosition - set the new scroll position even if it equals the current one or uses another set of viewable elements.
	 */
	public void setScrollPosition(CollectionScrollPosition newPosition, NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch, boolean forceSetToNewScrollPosition) {
		// Pinned positions are driven by the collection element, so direct setters are refused.
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
		}

		boolean hasChanged = false;
		CollectionScrollPosition old;
		CollectionScrollPosition updated;
		synchronized (this) {
			old = _scrollPosition;

			// This compares list identity, not contents. A position built on any other list object
			// is rebased onto the current chunk and list by its focus name.
			if (!forceSetToNewScrollPosition && (old.getViewableElements() != newPosition.getViewableElements())) {
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
				newPosition = getUpdatedScrollPositionWithFocusEntityName(newPosition, old.getChunk(), old.getViewableElements());
			}

			// An equal position is ignored unless forced. A change that keeps the same index
			// window is stored but dispatches nothing unless a flag asks for it.
			if (!old.equals(newPosition) || forceSetToNewScrollPosition) {
				if (!old.equalsIntervalIndexWindow(newPosition)) {
					hasChanged = true;
				}
				_scrollPosition = newPosition;
			}
			updated = _scrollPosition;
		}

		if (hasChanged || forceSignalDispatch || forceSetToNewScrollPosition) {
			// The model and listeners are notified outside the lock, so handlers that call back
			// into this manager cannot deadlock on it.
			_collectionElement.setScrollPosition(newPosition, null, forceSignalDispatch);
			_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", old, updated, descriptor));
		}
	}

	public synchronized CollectionScrollPosition getScrollPosition() {
		return _scrollPosition;
	}

	/**
	 * 
	 * @param elementName
	 * @param descriptor
	 */
	void setScrollPosition(String elementName, NavigationController.ScrollDescriptor descriptor) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
		}

		CollectionScrollPosition old;
		CollectionScrollPosition scrollPos;
		synchronized (this) {
			old = _scrollPosition;
			// Resolved against the current snapshot only. A name not in it leaves the position
			// unchanged and sends no signal.
			int pos = old.getViewablePosition(elementName);
			if (pos == -1) {
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", elementName);
				return;
			} else {
				// Left, right and focus all collapse onto the found index. Any previous window
				// width is dropped.
				_scrollPosition = new CollectionScrollPosition(pos, pos, pos, elementName, old.getChunk(), old.getViewableElements());
				scrollPos = _scrollPosition;
			}
		}

		// set the new scroll position on the collection element model
		if (old != scrollPos) {
			_collectionElement.setScrollPosition(scrollPos, null, false);
			_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", old, scrollPos, descriptor));
		}

	}

	/**
	 * Sets the scroll position to the position of the passed collection element.
	 * 
	 * @param element
	 * @param descriptor
	 */
	public void setScrollPosition(CollectionElement element, NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
		}

		String uid = element.getContentElement().getName();

		// we do not have an element id set the scroll position based on the generic index
		if (uid == null) {
			// Without a name the element's own index is used, paired with the current chunk and
			// list so the identity check in the setter does not rebase it.
			int index = element.getIndex();
			CollectionScrollPosition scrollPos;
			synchronized (this) {
				CollectionScrollPosition current = _scrollPosition;
				scrollPos = new CollectionScrollPosition(index, index, index, null, current.getChunk(), current.getViewableElements());
			}

			setScrollPosition(scrollPos, descriptor, forceSignalDispatch, false);
		} else {
			setScrollPosition(uid, descriptor);
		}

	}

	public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
		return _scrollChangedSignal;
	}

	// signal handler
	// gets called whenever this collection elements data changes (eg. a user manually changed a scroll position though a database call).
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
		@Override
		public void onDispatch(List<PropertyChange<CollectionElement>> event) {
			for (PropertyChange<CollectionElement> bindable : event) {
				if ("scrollPosition".equals(bindable.getPropertyName())) {
					CollectionScrollPosition current = (CollectionScrollPosition) bindable.getNewValue();
					// A position without viewable elements ends processing of the whole batch.
					// Later changes in the same event are ignored.
					if (current.getViewableElements() ==  null) {
						// a scroll position without viewable elements stops the processing of the remaining changes.
						break;
					}

					CollectionScrollPosition old;
					synchronized (CollectionScrollPositionManager.this) {
						old = _scrollPosition;
						_scrollPosition = current;
					}

					_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", old, current, new NavigationController.ScrollDescriptor(
							CollectionScrollPositionManager.this, false)));
				}
			}
		}
	};

	// updates the scroll position when elements are added to the chunk of this scroll position
	private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
		@Override
		public void onDispatch(ChunkElementsAddedData event) {
			CollectionScrollPosition old;
			CollectionScrollPosition updated;
			synchronized (CollectionScrollPositionManager.this) {
				old = _scrollPosition;
				// The focus element is found again by name in the grown list, so the view stays on
				// the same element even when insertions shift its index.
				_scrollPosition = getUpdatedScrollPositionWithFocusEntityName(old, event.chunk, new ArrayList<CollectionElement>(event.chunk.getViewableElements()));
				updated = _scrollPosition;
			}
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", old, updated);
			_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", old, updated, new NavigationController.ScrollDescriptor(
					CollectionScrollPositionManager.this, false)));
		}
	};

	// moves the elements added handler to the new chunk when the chunk of this scroll position is merged
	private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
		@Override
		public void onDispatch(PropertyChange<IChunkList> event) {
			// The chunk list signal carries chunks as untyped values; they are expected to be
			// ISignalingPagedChunk.
			ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) event.getOldValue();
			ISignalingPagedChunk newChunk = (ISignalingPagedChunk) event.getNewValue();
			synchronized (CollectionScrollPositionManager.this) {
				CollectionScrollPosition old = _scrollPosition;
				// Only a merge of this position's own chunk matters. The added-elements handler
				// follows it so growth of the merged chunk still reaches this manager.
				if (old.getChunk() == oldChunk) {
					old.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
					newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
					_scrollPosition = getUpdatedScrollPositionWithFocusEntityName(old, newChunk, new ArrayList<CollectionElement>(newChunk.getViewableElements()));
				}
			}
		}
	};

	/**
	 * Given a chunk and viewable elements list, uses the previous scroll position to determine the focus window.
	 * 
	 * @param newChunk
	 * @param newViewableElements
	 * @return
	 */
	protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition prevScrollPosition, ISignalingPagedChunk newChunk, List<CollectionElement> newViewableElements) {
		CollectionScrollPosition scrollPosition;

		String contentElementName = prevScrollPosition.getFocusEntityName();
		// Without a focus name there is nothing to relocate, so the position restarts at index 0
		// of the new list.
		if (contentElementName == null) {
			DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
			scrollPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
		} else {
			int newViewableLocation = getViewablePosition(contentElementName, newViewableElements);

			// Only -1 (name not found) fails this test. The lookup never returns an index at or
			// past the size.
			if (newViewableLocation >= 0 && newViewableLocation < newViewableElements.size()) {
				// The window keeps its width around the focus. With left 3, focus 5, right 8 and
				// the focus now at 10, the new window is 8 to 12 with focus 10.
				int leftOffset = prevScrollPosition.getFocusIndex() - prevScrollPosition.getLeftIndex();
				int rightOffset = prevScrollPosition.getRightIndex() - prevScrollPosition.getFocusIndex();
				scrollPosition = new CollectionScrollPosition(newViewableLocation - leftOffset, newViewableLocation + rightOffset, newViewableLocation, prevScrollPosition.getFocusEntityName(),
						newChunk, newViewableElements);
			} else {
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
				scrollPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
			}
		}

		return scrollPosition;
	}

	/**
	 * Returns the viewable element position for the given content element id.
	 * 
	 * @param elementID
	 *            - an entities unique id.
	 * @return - will return -1 if not found.
	 */
	protected int getViewablePosition(String elementID, List<CollectionElement> viewableElements) {
		// Returns the first match, or -1. Every element must have a non-null name.
		int i = 0;
		for (CollectionElement elem : viewableElements) {
			if (elem.getContentElement().getName().equals(elementID)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Unhook event handlers so this manager can be garbage collected.
	 */
	public synchronized void onDestroy() {
		// The content element is expected to be the Collection whose chunk list was hooked in the
		// constructor.
		Collection tmpColl = (Collection) _collectionElement.getContentElement();
		tmpColl.getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			_collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
		}

		// Removes from the position's current chunk, which is where the merge handler last moved
		// the added-elements handler.
		_scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
	}

}
