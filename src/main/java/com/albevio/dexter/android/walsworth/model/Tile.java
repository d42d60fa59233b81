/*
 * Holds one tile's data: its index, content asset, browse and scrubber thumbnails, dimensions and
 * bounds rectangle. These fields are final and are set once by the constructor.
 */
package com.albevio.dexter.android.walsworth.model;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {

	public final int index;
	public final Asset content;
	public final Asset browseThumbnail, scrubberThumbnail;
	public final Dimension dimensions;
	public final Rect bounds;

	/**
	 * The only field not set by the constructor. It starts empty, and since the list itself can
	 * change, overlays can be added after construction.
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();

	
	public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail){
		this.index = index;
		this.content = content;
		this.dimensions = dimensions;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
