package com.albevio.dexter.android.walsworth.collectionview.gesture;

/**
 * Decorator for views that have an associated OnGestureListener property
 * that can be provided by the decorated view.
 *
 */
public interface HasOnGestureListener {
	/**
	 * Supplies the gesture listener that the decorated view provides.
	 */
	OnGestureListener getOnGestureListener();
}
