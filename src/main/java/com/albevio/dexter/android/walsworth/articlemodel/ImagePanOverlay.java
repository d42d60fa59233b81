/*
 * Image overlay holding one asset, an anchor PointF given as fractions, and an initial viewport
 * Rect that stays null until assigned.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {

	public Asset asset;
	public PointF anchorPoint = new PointF(0.5f,0.5f); //default to middle
	public Rect initialViewport;

	public ImagePanOverlay(String id) {
		super(id);
	}
}
