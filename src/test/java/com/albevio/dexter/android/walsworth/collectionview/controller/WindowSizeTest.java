package com.albevio.dexter.android.walsworth.collectionview.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class WindowSizeTest {

	@Test
	public void horizontalPagesFillTheFreeLocationsAroundTheFocusPageUpToTheArticleEnds() {
		WindowSize window = new WindowSize();
		int[] range = new int[2];

		// A horizontal article in view, on its first page of 10: only pages to the right exist.
		assertTrue(window.beginEntity(WindowLocation.IN_VIEW));
		window.unconsumeAroundHorizontalSlice(range, 0, 0, 9);
		assertArrayEquals(new int[] { 0, 2 }, range);
		assertEquals(Arrays.asList(WindowLocation.IN_VIEW, WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT),
				window.getEntityLocations());

		// The next article's center is taken by those pages, so it gets no room.
		assertFalse(window.beginEntity(WindowLocation.NEAR_RIGHT));

		// The article before it, on its last page, gets the left side only.
		assertTrue(window.beginEntity(WindowLocation.NEAR_LEFT));
		window.unconsumeAroundHorizontalSlice(range, 4, 0, 4);
		assertArrayEquals(new int[] { 3, 4 }, range);
		assertEquals(Arrays.asList(WindowLocation.NEAR_LEFT, WindowLocation.FAR_LEFT), window.getEntityLocations());
	}

	@Test
	public void disabledLocationsEndTheSliceAndVerticalSlicesBelongToTheEntityInView() {
		WindowLocation.NEAR_DOWN.setEnabled(false);
		try {
			WindowSize window = new WindowSize();
			int[] range = new int[2];
			assertTrue(window.beginEntity(WindowLocation.IN_VIEW));
			window.unconsumeAroundVerticalSlice(range, 3, 0, 9);
			assertArrayEquals(new int[] { 1, 3 }, range);

			assertTrue(window.beginEntity(WindowLocation.NEAR_RIGHT));
			window.unconsumeAroundVerticalSlice(range, 5, 0, 9);
			assertArrayEquals(new int[] { 5, 5 }, range);
			assertEquals(Arrays.asList(WindowLocation.NEAR_RIGHT), window.getEntityLocations());

			window.setLocationsToDisabled();
			assertTrue(window.getEntityLocations().isEmpty());
			assertTrue(window.isConsumed(WindowLocation.NEAR_RIGHT));
		} finally {
			WindowLocation.NEAR_DOWN.setEnabled(true);
		}
	}
}
