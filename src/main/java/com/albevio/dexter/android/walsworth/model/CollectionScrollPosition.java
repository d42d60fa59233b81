package com.albevio.dexter.android.walsworth.model;

import android.annotation.SuppressLint;

import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Stores the scroll position for any collection.  The ScrollPosition is used to store
 * what entity in the collection has focus as well as what entities are close to the
 * focus as the user scrolls.
 */
public class CollectionScrollPosition extends ScrollPosition {

	/**
	 * Written as the first value of the custom stream. readObject reads it back and discards it.
	 */
	private static final long serialVersionUID = 304L;
	
	private int _focusIndex = 0;                  // index of the focus in the pages chunk
	private String _focusEntityName = null;       // name of the focus entity
	private int _leftIndex = 0;            // left-most entity in interval window
	private int _rightIndex = 0;           // right-most entity in interval window
	private ISignalingPagedChunk _chunk;            // snapshot of elements chunk
	private List<CollectionElement> _viewableElements;   // Viewable Elements

	/**
	 * CollectionScrollPosition denoting what is at the user's current focus position
	 *
	 * @param currLeft               Left interval index
	 * @param currRight              Right interval index
	 * @param focusPosition          Focus position index
	 * @param entityName             Name of the entity at the focus position
	 * @param chunk            Destination for storing paged collection elements
	 * @param viewableElements List of elements that can be viewed with the settings
	 */
	public CollectionScrollPosition(int currLeft, int currRight, int focusPosition, String entityName, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements){
		// Both checks make sure a fully specified position never has a null chunk or null element
		// list. Only the name-only constructor leaves them null.
		if(chunk == null){
			throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
		}
		if(viewableElements == null){
			throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
		}
		
		_leftIndex = currLeft;
		_rightIndex = currRight;
		_focusIndex = focusPosition;
		_focusEntityName = entityName;
		_chunk = chunk;
		_viewableElements = viewableElements;
	}

	/**
	 * Position for which only the focus entity is known; the indices, chunk and viewable
	 * elements are left unset.  Keeping this constructor separate means the other constructor's
	 * parameters are always valid and not null.
	 * @param entityName Name of the entity in the collection that should be the "focus"
	 */
	public CollectionScrollPosition(String entityName){
		super();
		_focusEntityName = entityName;
	}


	/**
	 * Returns left interval index of user's current position
	 */
	public int getLeftIndex() {
		return _leftIndex;
	}


	/**
	 * Returns right interval index of user's current position
	 */
	public int getRightIndex() {
		return _rightIndex;
	}

	/**
	 * Returns interval index of user's current focus position
	 */
	public int getFocusIndex() {
		return _focusIndex;
	}


	/**
	 * Returns the name of the entity that is at the focus position
	 */
	public String getFocusEntityName() {
		return _focusEntityName;
	}

	
	/**
	 * @return Viewable CollectionElement at the focus index
	 */
	public CollectionElement getFocusElement() {
		return getElementAtViewableIndex(_focusIndex);
	}
	
	/**
	 * @param index Index of the desired viewable CollectionElement
	 * @return CollectionElement at the viewable index
	 */
	public CollectionElement getElementAtViewableIndex(int index) {
		CollectionElement e = null;
		// An index out of range, or no element list, gives null instead of an exception.
		if(_viewableElements != null && index>=0 && index<_viewableElements.size()) {
			e = _viewableElements.get(index);
		}
		return e;
	}


	/**
	 * Returns the chunk of elements from the list
	 */
	public ISignalingPagedChunk getChunk() {
		return _chunk;
	}

	/**
	 * Returns the list of viewable elements
	 */
	public List<CollectionElement> getViewableElements() {
		return _viewableElements;
	}

	/**
	 * Get the viewable position from an element name
	 */
	public int getViewablePosition(String elementName){
		if(elementName != null && _viewableElements != null){
			int pos = 0;
			for(CollectionElement element : _viewableElements){
				// Returns the first match. The result is -1 when the name is null, there is no
				// element list, or nothing matches.
				if(elementName.equals(element.getContentElement().getName())){
					return pos;
				}
				pos++;
			}
		} 
		
		return -1;
	}
	
	/**
	 * Determines if the provided object is of type CollectionScrollPosition
	 * and if the left index, right index, focus index and focus position name are equal
	 * between the two objects
	 *
	 * @param o                Object to compare
	 * @return True if the left, right, focus, and entityname are all equal
	 */
	public boolean equals(Object o){
		boolean result = true;
		
		if(this != o){
			CollectionScrollPosition that = null;
			if(o instanceof CollectionScrollPosition){
				that = (CollectionScrollPosition)o; 
			}

			// The chunk and the viewable elements are not compared. Names count as equal when both
			// are null or equals holds.
			if(that == null || that._leftIndex != this._leftIndex || that._rightIndex != this._rightIndex || 
					that._focusIndex != this._focusIndex || (that._focusEntityName != this._focusEntityName &&
					(this._focusEntityName == null || !this._focusEntityName.equals(that._focusEntityName)))){
				result = false;
			}		
		}

		return result;
	}
	
	public boolean equalsIntervalIndexWindow(ScrollPosition p){
		boolean result = false;
		
		if(p instanceof CollectionScrollPosition){
			CollectionScrollPosition that = (CollectionScrollPosition) p;
			
			// Like equals, but ignores the focus index, so moving focus inside the same window
			// still counts as the same window.
			if(	this._leftIndex == that._leftIndex && this._rightIndex == that._rightIndex &&
					(that._focusEntityName == this._focusEntityName ||
					(this._focusEntityName != null && this._focusEntityName.equals(that._focusEntityName)))){
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Determines that the ScrollPosition is properly bounded by checking that the focus index falls within the
	 * interval denoted by the left and right indices.
	 *
	 * @return true if the ScrollPosition is valid
	 */
	@Override
	public boolean isValid() {
		// A name-only position has all three indices at 0, so it counts as valid.
		return ((_leftIndex <= _focusIndex) && (_focusIndex <= _rightIndex));
	}

	@Override
	public int hashCode() {
		// Uses only the focus name, which keeps it consistent with equals. A null name hashes to
		// -1.
		return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
	}
	
	// SERIALIZATION
		
	private void writeObject(ObjectOutputStream out) throws IOException {
	  out.writeLong(serialVersionUID);
	  // writeUTF cannot take null, so null is written as "". readObject maps "" back to null, so
	  // an empty name and null look the same after a round trip. Indices, chunk and elements are
	  // not written, so they come back as 0 and null.
	  out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	  in.readLong();
	  _focusEntityName = in.readUTF();
	  if(Strings.isNullOrEmpty(_focusEntityName)){
		  _focusEntityName = null;
	  }
	}
	
	@SuppressLint("DefaultLocale")
	public String toString(){
		return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s", 
				this.getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
				
	}
}
