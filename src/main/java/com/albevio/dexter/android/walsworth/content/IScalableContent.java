/*
 * Contract for content that can be rescaled and given a new viewport, with optional animation.
 */
package com.albevio.dexter.android.walsworth.content;

import android.graphics.Rect;

public interface IScalableContent {

  public void setScalingFactor(float newScale, float minimumScale, Rect contentBoundsRect, boolean animate);

  public void setViewportWhenScaled(Rect newContentBoundsRect, boolean animate);
}
