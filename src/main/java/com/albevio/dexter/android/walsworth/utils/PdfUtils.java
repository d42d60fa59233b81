/*
 * Static geometry helpers that place and clip a PDF page's crop box inside a display window.
 * calculateOverlayRect scales the crop box according to the scaling behaviour and then positions
 * it by the justification settings. calculateOverlaySrcRectClippedToViewport reuses that position
 * through calculateOverlayOffset to work out which part of the zoomed page falls inside a
 * viewport. Two smaller helpers cap bitmap scaling against BitmapFactory.MAX_BITMAP_SIZE and strip
 * a page index from a source string.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HorizontalJustification;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ScalingBehavior;
import com.albevio.dexter.android.walsworth.articlemodel.VerticalJustification;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;

import javax.inject.Inject;

public class PdfUtils {
	public static boolean enableMuPDF = true;
	
    @Inject
	static PreferencesService _preferencesService;

    /**
     * Each side is rounded separately, so 1001x500 at 0.5 gives 501x250, because 500.5 rounds up.
     */
    public static Dimension calScaledSize(Dimension oldSize, double newScale) {
    	return new Dimension((int) Math.round(oldSize.width * newScale), (int) Math.round(oldSize.height * newScale));
    }
    
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        Rect overlayRect = null;

        // Either size being null or isNull() is logged and leads to a null return rather than an
        // exception.
        if(windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
        }
        else if(cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
        }
        else {
            double xScale = windowSize.width / (double) cropBoxSize.width;
            double yScale = windowSize.height / (double) cropBoxSize.height;

            // ISOMORPHIC fits the page with one uniform scale, ANISOMORPHIC stretches each axis to
            // fill the window, and any other value, null included, uses zoomLevel on both axes.
            if(scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                xScale = yScale = Math.min(xScale, yScale);
            }
            else if(scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
                xScale = yScale = zoomLevel;
            }

            int tx = 0, ty = 0;
            // The scaled size is clamped to the window, so a zoomed page never gets a rect larger
            // than the window.
            int scaledWidth = (int) Math.min(Math.round(cropBoxSize.width * xScale), windowSize.width);
            int scaledHeight = (int) Math.min(Math.round(cropBoxSize.height * yScale), windowSize.height);

            // BOTTOM aligns to the bottom edge, and anything other than TOP or BOTTOM, null
            // included, centres the rect. For a 1000x800 window and a 500x500 ISOMORPHIC crop box,
            // the scale is min(2, 1.6) = 1.6, giving 800x800; centring horizontally gives tx =
            // 100, so the rect is (100,0,900,800).
            if(vertJustification != VerticalJustification.TOP) {
                if(vertJustification == VerticalJustification.BOTTOM)
                    ty = windowSize.height - scaledHeight;
                else
                    ty = (windowSize.height - scaledHeight) / 2;
            }
            if(horzJustification != HorizontalJustification.LEFT) {
                if(horzJustification == HorizontalJustification.RIGHT)
                    tx = windowSize.width - scaledWidth;
                else
                    tx = (windowSize.width - scaledWidth) / 2;
            }
            overlayRect = new Rect(tx, ty, tx + scaledWidth, ty + scaledHeight);
        }
        return overlayRect;
    }

    /**
     * Example: a 500x500 crop box at zoom 2 gives (0,0,1000,1000); an offset of (100,0) moves it
     * to (100,0,1100,1000); a viewport of (0,0,600,400) clips it to (100,0,600,400); shifting back
     * gives (0,0,500,400).
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, Rect viewportRect, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        // the rect is the bounds of the underlying image if it were scaled to the zoom level
        int scaledSrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        int scaledSrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);
        Rect scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);

        // calculate the offset of the scaled rect and shift the source rect to this offset
        Point scaledSrcOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        // Rect.intersect below changes scaledSrcRect in place when the rects overlap, so the rect
        // has to be in window coordinates first.
        scaledSrcRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);

        // if a viewport is specified and the scaled rect does not intersect, make it an empty rect
        if(viewportRect != null && (!viewportRect.isEmpty()) && !scaledSrcRect.intersect(viewportRect))
                scaledSrcRect.setEmpty();

        // now move back to zero offset so this rect can be used as the srcRect of a Bitmap in the window Rect
        int left = scaledSrcRect.left >= scaledSrcOffset.x ? (scaledSrcRect.left - scaledSrcOffset.x) : scaledSrcRect.left;
        // When the rect was emptied, left and top are 0, which is below any positive offset, so
        // the empty rect stays at the origin rather than going negative.
        int top = scaledSrcRect.top >= scaledSrcOffset.y ? (scaledSrcRect.top - scaledSrcOffset.y) : scaledSrcRect.top;
        // this keeps the width and height constant while changing the left and top
        scaledSrcRect.set(left, top, left + scaledSrcRect.width(), top + scaledSrcRect.height());

        return scaledSrcRect;
    }

    /**
     * Returns MAX_BITMAP_SIZE divided by the longer side of the asset; for example, a 4000x3000
     * asset gives MAX_BITMAP_SIZE / 4000. A null asset or an isNull() size keeps the factor at
     * 1.0.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        float factor = 1.0f;
        if(asset!=null && (!asset.size.isNull())) {
            int largerSize = Math.max(asset.size.width, asset.size.height);
            factor = (float)BitmapFactory.MAX_BITMAP_SIZE / largerSize;
        }

        return factor;
    }

    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        Rect overlayRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        // Only the top-left corner of the overlay rect is kept; this is the shift that the
        // clipping method applies and then removes.
        return new Point(overlayRect.left, overlayRect.top);
    }
    
    public static String getSourceWithoutPageIndex(String source) {
    	// Removes only a trailing '#' followed by digits, so "doc.pdf#12" becomes "doc.pdf" while
    	// "doc#a.pdf" and "doc.pdf#" are returned unchanged.
    	return source.replaceAll("#[0-9]+$", "");
    }
}
