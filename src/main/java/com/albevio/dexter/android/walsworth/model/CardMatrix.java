package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The grid of a browse page: cards placed in rows of getWidth() cells, the number of rows growing
 * as cards are added. A card covers the cells of its template's width and height (a width of -1
 * spans the whole row). Cards are numbered in the order they were added, which is the order the
 * browse view shows them in.
 */
public class CardMatrix implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A cell of the matrix. LayoutAlgorithm moves the paging index by writing its fields.
	 */
	public static class MatrixIndex {
		public int row;
		public int column;

		public MatrixIndex(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	@Inject
	static SignalFactory _signalFactory;

	private final int _width;
	/**
	 * Each row holds, for each of its cells, the card covering it or null.
	 */
	private final List<Card[]> _rows = new ArrayList<Card[]>();
	private final List<Card> _cards = new ArrayList<Card>();
	private final MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);
	private final SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

	public CardMatrix(int width) {
		_width = width;
		_cardsAddedSignal = _signalFactory.createSignal();
	}

	public int getWidth() {
		return _width;
	}

	/**
	 * The number of rows that hold at least part of a card.
	 */
	public synchronized int getHeight() {
		return _rows.size();
	}

	public synchronized int getCount() {
		return _cards.size();
	}

	public synchronized Card get(int position) {
		return _cards.get(position);
	}

	/**
	 * Where the layout algorithm starts looking for room for the next regular card. This is the
	 * matrix's own index: moving it moves the start of the next search.
	 */
	public MatrixIndex getNextPagingIndex() {
		return _nextPagingIndex;
	}

	/**
	 * Dispatches the position of the last card, once the cards of one layout pass are added.
	 */
	public Signal<Integer> getCardsAddedSignal() {
		return _cardsAddedSignal;
	}

	/**
	 * True when every cell the card would cover from (row, column) lies inside the width of the
	 * matrix and is free. Rows below the current height are free.
	 */
	public synchronized boolean canFit(int row, int column, Card card) {
		int cardWidth = getCardWidth(card);
		int cardHeight = getCardHeight(card);
		if (row < 0 || column < 0 || column + cardWidth > _width) {
			return false;
		}
		for (int r = row; r < row + cardHeight && r < _rows.size(); r++) {
			Card[] cells = _rows.get(r);
			for (int c = column; c < column + cardWidth; c++) {
				if (cells[c] != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Places the card with its top-left corner at (row, column) and gives it that location.
	 *
	 * @throws IllegalArgumentException when the card does not fit there
	 */
	public synchronized void add(int row, int column, Card card) {
		if (!canFit(row, column, card)) {
			throw new IllegalArgumentException("Card " + card + " does not fit at (" + row + "," + column + ")");
		}
		int cardWidth = getCardWidth(card);
		int cardHeight = getCardHeight(card);
		while (_rows.size() < row + cardHeight) {
			_rows.add(new Card[_width]);
		}
		for (int r = row; r < row + cardHeight; r++) {
			Card[] cells = _rows.get(r);
			for (int c = column; c < column + cardWidth; c++) {
				cells[c] = card;
			}
		}
		card.setLocation(new MatrixIndex(row, column));
		_cards.add(card);
	}

	/**
	 * Removes every card and starts the paging index over.
	 */
	public synchronized void clear() {
		_rows.clear();
		_cards.clear();
		_nextPagingIndex.row = 0;
		_nextPagingIndex.column = 0;
	}

	/**
	 * Called by the layout algorithm after it placed a batch of cards.
	 */
	public void notifyApplyDone() {
		_cardsAddedSignal.dispatch(getCount() - 1);
	}

	private int getCardWidth(Card card) {
		CardTemplate template = card.getTemplate();
		if (template == null) {
			return 1;
		}
		return template.getWidth() == -1 ? _width : Math.max(1, template.getWidth());
	}

	private int getCardHeight(Card card) {
		CardTemplate template = card.getTemplate();
		return template == null ? 1 : Math.max(1, template.getHeight());
	}

	/**
	 * A matrix is not restored from the database: its cards refer to collection elements that are
	 * loaded on their own. The collection stores no matrix and lays its cards out again.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return null;
	}
}
