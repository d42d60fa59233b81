/*
 * Shows a rendered PDF page, or a region of one, and makes the page's hyperlinks tappable. On the
 * first bitmap posted, it copies each of the asset's links that overlaps the sub-page region and
 * shifts the copy into coordinates relative to that region. On that first post and on every later
 * scaling change, each copy's scaledRect is recomputed as its rect times _scalingFactor. Single
 * taps are hit-tested against scaledRect and sent to the navigation controller. The link list
 * stays null until the first bitmap is posted, so taps and scale changes before then do nothing
 * with links.
 */
package com.albevio.dexter.android.walsworth.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;
import com.albevio.dexter.android.walsworth.image.RefCountedPdfBitmap;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import java.util.ArrayList;

import javax.inject.Inject;

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {
    @Inject PreferencesService _preferencesService;

    private final PdfAsset _pdfAsset;
    /**
     * Holds the region in page coordinates and is used both to crop each link and to offset it to
     * the region's origin.
     */
    private final RectF _subPageRegion;
    /**
     * Read once at construction, so changing the preference later affects only views created
     * afterwards.
     */
    private final boolean _hyperlinkOutlinerEnabled;

    /**
     * Makes sure links are fetched and cropped only on the first postBitmap.
     */
    private boolean _firstPostBitmap = true;
    /**
     * Null until the first postBitmap. It holds region-relative copies whose scaledRect is shared
     * by tap hit-testing and outlining.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    public PdfAssetView(CollectionContext context, PdfAsset asset, PdfAssetRenderer renderer, LoadPriority.ContentType contentType, float anchorScale, float scalingFactorAdjuster, SignalFactory signalFactory) {
        super(context, asset, renderer, contentType, anchorScale, scalingFactorAdjuster, signalFactory);
        _pdfAsset = asset;
        // Copies the renderer's region so this view keeps its own RectF.
        _subPageRegion = new RectF(renderer.getSubPageRegion());
        // The outline preference defaults to false when it is not set.
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true for every down event, so the gesture counts as consumed from its start.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean handled = false;
            if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
                int[] viewLocation = new int[2];
                getLocationOnScreen(viewLocation);
                PointF screenPoint = new PointF();

                // Converts the raw screen point to view-local coordinates, the same space as
                // scaledRect. For example, a raw point (300, 500) on a view at (100, 200) becomes
                // (200, 300).
                screenPoint.x = e.getRawX() - viewLocation[0];
                screenPoint.y = e.getRawY() - viewLocation[1];

                // Handle hyperlink clicks. Taps that hit no handled link return false.
                for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
                    LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);
                    RectF linkRect = linkInfo.scaledRect;
                    if (linkRect != null && linkRect.contains(screenPoint.x, screenPoint.y)) {
                        if (linkInfo instanceof LinkInfoExternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ((LinkInfoExternal) linkInfo).url);
                            Uri uri = Uri.parse(((LinkInfoExternal)linkInfo).url);
                            // External URLs whose string starts with "navto" go to navto handling;
                            // every other URL goes to the general handler.
                            if (uri.toString().startsWith("navto")) {
                                _context.getNavigationController().handleNavToUri(uri);
                            } else {
                                _context.getNavigationController().handleUri(null, uri, true);
                            }
                            handled = true;
                        } else if (linkInfo instanceof LinkInfoInternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ((LinkInfoInternal)linkInfo).pageNumber);
                            String uriString = "navto://relative/current#" + Integer.toString(((LinkInfoInternal) linkInfo).pageNumber);
                            Uri uri = Uri.parse(uriString);
                            _context.getNavigationController().handleNavToUri(uri);
                            handled = true;
                        } else if (linkInfo instanceof LinkInfoRemote) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.", ((LinkInfoRemote)linkInfo).fileSpec, ((LinkInfoRemote)linkInfo).pageNumber);
                        } else {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + linkInfo.toString());
                        }
                    }
                }
            }
            return handled;
        }

    };

    /**
     * One listener object serves as both the gesture listener and the double-tap listener.
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        // The scaled link rects are recomputed only after the superclass has applied the new
        // scaling.
        super.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
        updateHyperLinks();
    }

    @Override
    protected synchronized void postBitmap(RefCountedBitmap bitmap) {
        if (_firstPostBitmap) {
            _firstPostBitmap = false;
            fetchAndUpdateHyperLinks();
        }
        // Assumes the renderer posts RefCountedPdfBitmap. Any other subtype throws
        // ClassCastException here.
        final RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap) bitmap;
        if (_hyperlinkOutlinerEnabled) {
            // Outlines are drawn into the bitmap's pixels before the superclass receives the
            // bitmap, so they show in what is displayed.
            outlinePdfHyperlink(pdfBitmap);
        }

        super.postBitmap(pdfBitmap);
    }

    private void fetchAndUpdateHyperLinks() {
        // If the asset or its link array is null, the list stays null and taps find no links.
        if (_pdfAsset != null && _pdfAsset.hyperLinks != null) {
            // Here the cropping is done for hyperlinks w.r.t subpage region.
            _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();
            LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
            for (int i = 0; i < hyperLinksInPage.length; i++) {
                LinkInfo linkInfo = hyperLinksInPage[i];
                RectF rect = new RectF(linkInfo.rect);
                // RectF.intersect shrinks rect to the overlap and returns false when there is
                // none. For example, region (100,0,400,300) and link (350,50,450,80) give
                // (350,50,400,80), and the offset below turns that into (250,50,300,80).
                if (rect.intersect(_subPageRegion)) {
                    // transform linkInfo coordinates to the subpage region reference frame
                    rect.offset(-_subPageRegion.left, -_subPageRegion.top);
                    _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(linkInfo, rect));
                }
            }
            // Computes scaledRect right away so taps work before the next scaling change.
            updateHyperLinks();
        }
    }

    private void updateHyperLinks() {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
                LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);
                RectF uiRect = linkInfo.rect;
                // Scales the region-relative rect by _scalingFactor. For example, (250,50,300,80)
                // at 2.0 becomes (500,100,600,160).
                RectF scaledRect = new RectF(uiRect.left * _scalingFactor, uiRect.top * _scalingFactor, uiRect.right * _scalingFactor, uiRect.bottom * _scalingFactor);
                // Used for tap hit-testing and for outlining hyperlinks on the bitmap.
                linkInfo.scaledRect = scaledRect;
            }
        }
    }

    /**
     * Runs only when the outline preference is on. It draws a 2-pixel blue stroke around each
     * scaledRect, through a Canvas that writes straight into the bitmap, which therefore must be
     * mutable.
     */
    private void outlinePdfHyperlink(final RefCountedPdfBitmap pdfBitmap) {
        // For debugging...
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && pdfBitmap != null) {
            // Get the underlying bitmap.
            Bitmap bitmap = pdfBitmap.getBitmap();
            // Create a canvas through which we can draw lines on to the original bitmap
            Canvas canvas = new Canvas(bitmap);

            // Draw everything
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
                LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);
                if (linkInfo.scaledRect != null) {
                    Paint myPaint = new Paint();
                    myPaint.setColor(Color.BLUE);
                    myPaint.setStrokeWidth(2.0f);
                    // STROKE so the rect is not filled in
                    myPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(linkInfo.scaledRect.left, linkInfo.scaledRect.top, linkInfo.scaledRect.right, linkInfo.scaledRect.bottom, myPaint);
                }
            }
        }

    }

    /**
     * Rebuilds a link of the same subclass with the cropped rect, carrying over its URL, page
     * number, file spec and new-window flag. An unrecognized subclass is logged and gives null.
     */
    private LinkInfo copyLinkInfoWithNewRect(LinkInfo oldLinkInfo, RectF newRect) {
        LinkInfo newLinkInfo = null;
        if (oldLinkInfo instanceof LinkInfoExternal) {
            newLinkInfo = new LinkInfoExternal(newRect.left, newRect.top, newRect.right, newRect.bottom, ((LinkInfoExternal)oldLinkInfo).url);
        } else if (oldLinkInfo instanceof LinkInfoInternal) {
            newLinkInfo = new LinkInfoInternal(newRect.left, newRect.top, newRect.right, newRect.bottom, ((LinkInfoInternal)oldLinkInfo).pageNumber);
        } else if (oldLinkInfo instanceof LinkInfoRemote) {
            newLinkInfo = new LinkInfoRemote(newRect.left, newRect.top, newRect.right, newRect.bottom, ((LinkInfoRemote)oldLinkInfo).fileSpec, ((LinkInfoRemote)oldLinkInfo).pageNumber, ((LinkInfoRemote)oldLinkInfo).newWindow);
        } else {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        }
        return newLinkInfo;
    }

}
