package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.IContent;

/**
 * Represents a view that displays an overlay.
 */
public interface IOverlayView extends IContent
{
   /**
    * Gets the overlay this view is displaying.
    *
    * @return The overlay this view is displaying.
    */
   Overlay getData();

   /**
    * Returns the dynamic content context of the overlay.
    *
    * @return The dynamic content context of the overlay.
    */
   DynamicContentContext getContentContext();
}
