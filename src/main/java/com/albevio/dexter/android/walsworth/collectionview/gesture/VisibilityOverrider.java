package com.albevio.dexter.android.walsworth.collectionview.gesture;

/**
 * Lets a view report itself as visible for measurement purposes, overriding
 * the normal visible/gone determination.
 *
 */
public interface VisibilityOverrider {
    /**
     * Returns true if this view should be considered as visible for measurement calculation purposes.
     *
     * @return if this view should be treated as visible in measurement calculations
     */
    boolean actingVisible();
}
