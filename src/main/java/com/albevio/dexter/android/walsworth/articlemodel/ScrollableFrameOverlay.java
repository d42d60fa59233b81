/*
 * Bindable container of child overlays with scroll settings. Both scroll directions start disabled
 * and scroll indicators start shown. scrollableBounds and the three-level overlayChunkGrid stay
 * null until they are filled in.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Container which manages a set of overlays with scroll positioning
 */
public class ScrollableFrameOverlay extends BindableOverlay {

    public final List<Overlay> children = new ArrayList<Overlay>();
    public Overlay[][][] overlayChunkGrid;
    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public Rect scrollableBounds = null;

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
