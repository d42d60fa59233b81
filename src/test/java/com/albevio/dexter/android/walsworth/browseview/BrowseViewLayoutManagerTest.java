package com.albevio.dexter.android.walsworth.browseview;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;

public class BrowseViewLayoutManagerTest {

	@Test
	public void cardFramesFollowTheGridOfCellsGuttersAndMargins() {
		Rect frame = new Rect();
		// 3 columns of 100x50 cells, lateral margin 20, top margin 8, gutter 10.
		BrowseViewLayoutManager.computeCardFrame(frame, 1, 1, 2, 2, 3, 100, 50, 20, 8, 10);
		assertEquals(new Rect(130, 68, 340, 178), frame);

		// A template of width -1 spans every column.
		BrowseViewLayoutManager.computeCardFrame(frame, 0, 0, -1, 1, 3, 100, 50, 20, 8, 10);
		assertEquals(new Rect(20, 8, 340, 58), frame);
	}
}
