package com.albevio.dexter.android.walsworth.collectionview.gesture;

import android.view.ScaleGestureDetector;

/**
 * Decorator for views that have an associated OnScaleGestureListener property
 * that can be provided by the decorated view.
 *
 */
public interface HasOnScaleGestureListener {
	/**
	 * Supplies the scale listener that the decorated view provides.
	 */
	ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
