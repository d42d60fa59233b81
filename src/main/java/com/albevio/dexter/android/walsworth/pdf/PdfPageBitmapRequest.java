package com.albevio.dexter.android.walsworth.pdf;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HorizontalJustification;
import com.albevio.dexter.android.walsworth.articlemodel.ScalingBehavior;
import com.albevio.dexter.android.walsworth.articlemodel.VerticalJustification;

/**
 * The request object for bitmap rendering API calls.
 */
public class PdfPageBitmapRequest
{
    // The filePath of the PDF to render.
    public String filePath = null;

    // The page number to render.
    public int pageNum = -1;

    // The effective zoom value to use.
    public double zoomLevel = 1.0;

    // The anchor (i.e. full-page) zoom level.
    public double anchorZoomLevel = 1.0;

    // The rectangular area in the "zoom level" coordinate-space to render, if any.
    public Rect srcRect = null;

    // The requesters view of the page defined the "declared" width and height.
    public Dimension declaredSize = null;

    // The size of the resultant render window after it was cropped and justified.
    public Dimension windowSize = null;

    // The viewport rect indicates the offset from the UL corner within the window where we
    // can actually blit the draw source to the draw destination.
    public Rect viewportRect = null;

    // The Rect area within the windowRect that is nonblank bitmap, if any.
    public Rect drawRect = null;

    // Set this flag to true if the render bitmap should have an alpha channel.
    public boolean isOverlay = false;

    /**
     * MuPdfDocument's sync render uses only pageNum, zoomLevel, srcRect, declaredSize and
     * isOverlay; srcRect and declaredSize must be non-null there.
     */
    public ScalingBehavior scalingBehavior = null;

    /**
     * Justification defaults to left and top when the requester sets nothing.
     */
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;

    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
