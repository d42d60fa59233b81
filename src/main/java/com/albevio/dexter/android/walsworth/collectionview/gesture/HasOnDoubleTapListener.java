package com.albevio.dexter.android.walsworth.collectionview.gesture;

import android.view.GestureDetector;

/**
 * Decorator for views that have an associated OnDoubleTapListener property that
 * can be provided by the decorated view.
 *
 */
public interface HasOnDoubleTapListener {
    /**
     * Supplies the double-tap listener that the decorated view provides.
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
