package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

/**
 * One card of a browse page: a collection element placed in a CardMatrix. The location is set
 * by the matrix when the card is added, and is null until then.
 */
public class Card {

	private final CollectionElement _collectionElement;
	private CardMatrix.MatrixIndex _location = null;

	public Card(CollectionElement collectionElement) {
		_collectionElement = collectionElement;
	}

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public ContentElement<?> getContentElement() {
		return _collectionElement.getContentElement();
	}

	public CardTemplate getTemplate() {
		return _collectionElement.getCardTemplate();
	}

	/**
	 * The matrix cell of the card's top-left corner.
	 */
	public CardMatrix.MatrixIndex getLocation() {
		return _location;
	}

	void setLocation(CardMatrix.MatrixIndex location) {
		_location = location;
	}

	@Override
	public String toString() {
		return "[Card " + _collectionElement.getId() + " at " + _location + "]";
	}
}
