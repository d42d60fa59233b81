package com.albevio.dexter.android.walsworth.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Scale detector feeding the central gesture listener. Quick scale (double tap and drag) is off,
 * since double taps are handed to the views' double-tap listeners.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

	public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
		super(context, listener);
		setQuickScaleEnabled(false);
	}
}
