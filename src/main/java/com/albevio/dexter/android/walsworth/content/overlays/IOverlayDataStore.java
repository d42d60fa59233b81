package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.articlemodel.Overlay;

/**
 * Represents an abstract data store that holds data created by instances of {@link IOverlayView}.
 */
public interface IOverlayDataStore
{
   /**
    * Stores the specified data for the given overlay.
    *
    * @param overlay The overlay that owns the specified data.
    * @param data The overlay data to store.
    */
   void storeDataForOverlay(Overlay overlay, Object data);

   /**
    * Retrieves the stored data (if any) for the given overlay.
    *
    * @param overlay The overlay for which to retrieve data.
    *
    * @return The data stored for the specified overlay (if any), or {@code null}.
    */
   Object retrieveDataForOverlay(Overlay overlay);
}
