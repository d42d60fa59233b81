/*
 * Robolectric tests of CardMatrix, a grid a fixed number of columns wide in which cards occupy
 * cells addressed by row, then column. Cards are built from EntityFactory templates and articles,
 * a width of -1 standing for full width. One test places cards by hand; the other lays them out
 * with LayoutAlgorithm and checks the cards-added signal.
 */
package com.albevio.dexter.android.walsworth.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.browseview.LayoutAlgorithm;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.signal.Signal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardMatrixTest {

	private EntityFactory _factory;
	/**
	 * Counts cards made, so each article's href and name are unique within a test.
	 */
	private int _cards = 0;

	@Before
	public void setUp() {
		// Takes the factory from the app's object graph so entities are made the way the app makes
		// them.
		_factory = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(EntityFactory.class);
	}

	/**
	 * The template href depends only on width and height, and the element takes the article's
	 * number as its position.
	 */
	private Card card(int width, int height) {
		CardTemplateDescriptor templateDescriptor = new CardTemplateDescriptor();
		templateDescriptor.selfHref = "/publication/pub1/cardTemplate/t" + width + "x" + height;
		templateDescriptor.width = width;
		templateDescriptor.height = height;
		templateDescriptor.isShell = false;
		CardTemplate template = _factory.getOrCreateCardTemplate(templateDescriptor);

		ArticleDescriptor articleDescriptor = new ArticleDescriptor();
		articleDescriptor.selfHref = "/publication/pub1/article/c" + (++_cards);
		articleDescriptor.name = "c" + _cards;
		Article article = _factory.getOrCreateArticle(articleDescriptor);
		CollectionElement element = _factory.createCollectionElement(null, article, 0, _cards, null, template);
		return new Card(element);
	}

	@Test
	public void cardsCoverTheirCellsAndStayInsideTheWidth() {
		// Width 3: the 2x2 card at row 0, column 0 covers rows 0–1 and columns 0–1, giving height
		// 2.
		CardMatrix matrix = new CardMatrix(3);
		Card big = card(2, 2);
		assertTrue(matrix.canFit(0, 0, big));
		matrix.add(0, 0, big);
		assertEquals(0, big.getLocation().row);
		assertEquals(2, matrix.getHeight());

		Card small = card(1, 1);
		// Row 1, column 1 lies inside the big card; a width of 2 starting at column 2 would end
		// past the width of 3.
		assertFalse(matrix.canFit(1, 1, small));
		assertFalse(matrix.canFit(0, 2, card(2, 1)));
		// A full-width card overlaps the big card at row 1 but fits on the empty row 2.
		Card fullWidth = card(-1, 1);
		assertFalse(matrix.canFit(1, 0, fullWidth));
		assertTrue(matrix.canFit(2, 0, fullWidth));

		// After the small card at row 2, column 2, a tall card at column 2 clashes on row 2 from
		// row 1 but fits over rows 0–1.
		matrix.add(2, 2, small);
		Card tall = card(1, 2);
		assertFalse(matrix.canFit(1, 2, tall));
		assertTrue(matrix.canFit(0, 2, tall));
		// Overlap is rejected with IllegalArgumentException, and the failed add changes neither
		// the count (2) nor the height (3, rows 0–2).
		try {
			matrix.add(1, 0, card(1, 1));
			fail("A card may not overlap another");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(2, matrix.getCount());
		assertEquals(3, matrix.getHeight());
	}

	@Test
	public void layoutFillsRowsInOrderAndSignalsTheLastPosition() {
		// Width 2: the 1x1 cards fill row 0, the full-width card takes row 1, and the last 1x1
		// card starts row 2, giving height 3.
		CardMatrix matrix = new CardMatrix(2);
		final List<Integer> lastPositions = new ArrayList<Integer>();
		Signal.Handler<Integer> handler = new Signal.Handler<Integer>() {
			@Override
			public void onDispatch(Integer data) {
				lastPositions.add(data);
			}
		};
		matrix.getCardsAddedSignal().add(handler);

		List<Card> cards = Arrays.asList(card(1, 1), card(1, 1), card(-1, 1), card(1, 1));
		LayoutAlgorithm.apply(matrix, cards, null);

		assertEquals(4, matrix.getCount());
		assertEquals(3, matrix.getHeight());
		assertEquals(1, matrix.get(1).getLocation().column);
		assertEquals(1, matrix.get(2).getLocation().row);
		assertEquals(2, matrix.get(3).getLocation().row);
		assertEquals(2, matrix.getNextPagingIndex().row);
		// The signal fires once, carrying the last card's position, 3.
		assertEquals(Arrays.asList(3), lastPositions);

		// Clearing empties the grid and resets paging to row 0, so even a full-width card fits at
		// the origin again.
		matrix.clear();
		assertEquals(0, matrix.getCount());
		assertEquals(0, matrix.getNextPagingIndex().row);
		assertTrue(matrix.canFit(0, 0, cards.get(2)));
	}
}
