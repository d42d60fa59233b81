package com.albevio.dexter.android.walsworth.browseview;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.CardTemplate;

import java.util.List;

/**
 * A class for applying the layout algorithm which places cards
 * into the card matrix. The process is iterative.
 */
public class LayoutAlgorithm {

	/**
	 * Apply the layout algorithm using the given list of island cards
	 * and the given list of regular cards to the given matrix.
	 * Island cards are placed first and then the regular cards are applied
	 * to spots that are available.
	 * 
	 * @param matrix The matrix into which cards will be placed.
	 * 
	 * @param cards The list of regular (non-island) cards to be placed into the matrix
	 *        using the layout algorithm.
	 * 
	 * @param islands The list of island cards to be placed into the matrix.
	 *        Island cards must have a preset location.
	 */
	public static void apply(CardMatrix matrix, List<Card> cards, List<Card> islands) {
		// The search for regular cards starts here; only 1x1 cards move it forward.
		CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

		// apply island cards
		if(islands!= null) {
			for (Card c : islands) {
				if (c.getLocation() == null) {
					throw new IllegalArgumentException("All island cards must have a preset location");
				}
				matrix.add(c.getLocation().row, c.getLocation().column, c);
			}
		}
		
		if (cards != null && cards.size() > 0) {
			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s",
					cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());
		} else {
			// With no regular cards, notifyApplyDone is not called, even if islands were added.
			return;
		}

		// apply regular cards
		for (Card c : cards) {
			CardTemplate cardTemplate = c.getTemplate();

			if(cardTemplate == null){
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.",
						c.getContentElement().getName(), c.getCollectionElement().getCollection().getName());
				continue;
			}

			if(cardTemplate.isShell()){
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: "+
				cardTemplate.getName());
				continue;
			}
			
			int matrixWidth = matrix.getWidth();
			// A width of -1 means full width, e.g. a matrix 4 wide gives a card width of 4.
			int cardWidth = cardTemplate.getWidth() == -1 ? matrixWidth : cardTemplate.getWidth();
			if (matrixWidth < cardWidth) {
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", c.getCollectionElement().getId(),
					cardWidth, matrixWidth);
				continue;
			}
			
			int row = startPoint.row;
			int col = startPoint.column;
			boolean cardPlaced = false;
			// Rows keep increasing with no limit here until canFit accepts a spot.
			while (!cardPlaced) {
				for (; col < matrix.getWidth(); col++) {
					// If this spot cannot fit the card then we
					// don't need to check further columns.
					if (matrix.getWidth()-col < cardWidth) {
						break;
					}
					
					if (matrix.canFit(row, col, c)) {
						matrix.add(row, col, c);
						cardPlaced = true;
						break;
					}
				}
				// Only the first row searched resumes mid-row.
				col = 0; // start at beginning of next row
				row++;
			}
			if(cardWidth == 1 && cardTemplate.getHeight() == 1){
				// row-1 undoes the increment made after placement, so later searches begin on the
				// row where this card landed.
				startPoint.row = row-1;
				startPoint.column = col;
			}
		}

		matrix.notifyApplyDone();
	}
}
