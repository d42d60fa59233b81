/*
 * Draws an image or PDF asset inside an overlay box, either handing sizing and drawing to the
 * AssetView base class or, when asset scaling is off, placing the rendered bitmap itself. In the
 * second mode the constructor fixes the overlay and asset sizes, derives a fit factor and
 * configures the renderer; onSizeChanged later replaces the window size. On each draw, onDraw
 * swaps in the newest posted bitmap, calls updateRects to work out where the overlay and bitmap
 * sit on the canvas, paints the overlay background around them and then draws the bitmap or a
 * placeholder colour.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.ImageOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ScalingBehavior;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.AbstractRenderer;
import com.albevio.dexter.android.walsworth.content.AssetView;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.RefCountedPdfBitmap;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{
    /**
     * Four margin rectangles and one paint are kept and reused across draws, so painting the area
     * outside the overlay allocates nothing per frame.
     */
    private static class Background
    {
        public final Rect above;
        public final Rect bottom;
        public final Rect left;
        public final Rect right;

        public final Paint paint;

        private Background()
        {
            this.above = new Rect();
            this.bottom = new Rect();
            this.left = new Rect();
            this.right = new Rect();
            this.paint = new Paint();
        }
    };

    private final DynamicContentContext _contentContext;
    private final ImageOverlay _overlay;
    /**
     * When true, every rect and dimension field below stays null and sizing and drawing go through
     * AssetView; each use of those fields sits on the false branch.
     */
    private final boolean _useAssetScaling;

    private final Rect _screenRect; // size of container on screen. only for non-useAssetScaling
    private final Rect _cropBox; // size of asset page: content size that will be actually drawn.
    private final Rect _overlayRect; // computed from screen size, crop box, scaling behavior and justification.
    /**
     * Overlay bounds size, fixed at construction, unlike _screenRect, which onSizeChanged
     * overwrites with the real view size.
     */
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;
    private final Background _background = new Background();

    public ImageOverlayView( CollectionContext collectionContext, DynamicContentContext context, ImageOverlay overlay, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, float anchorScale, SignalFactory signalFactory, boolean useAssetScaling )
    {
        super( collectionContext, asset, renderer, contentType, anchorScale, 1f, signalFactory );

        if( context == null )
        {
            throw new IllegalArgumentException( "Context is null" );
        }
        if( overlay == null )
        {
            throw new IllegalArgumentException( "Overlay is null" );
        }

        _contentContext = context;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;

        if( _useAssetScaling == true )
        {
            _cropBox = null;
            _overlayDimensions = null;
            _assetDimensions = null;
            _screenRect = null;
            _overlayRect = null;
        }
        else
        {
            _screenRect = new Rect();

            _cropBox = new Rect();
            _overlayRect = new Rect();

            _screenRect.set( 0, 0, _overlay.bounds.width(), _overlay.bounds.height() );

            _overlayDimensions = new Dimension( _overlay.bounds.width(), _overlay.bounds.height() );

            // Raster assets take their declared size from the overlay's asset, other assets from
            // the base class's asset; both set the initial crop box and the content size given to
            // the renderer.
            if( _asset instanceof RasterAsset )
            {
                if( overlay.asset.size == null )
                    throw new IllegalArgumentException( "pdfAsset size is null" );
                _cropBox.set( 0, 0, overlay.asset.size.width, overlay.asset.size.height );
                _assetDimensions = new Dimension( overlay.asset.size.width, overlay.asset.size.height );
            }
            else
            {
                _cropBox.set( 0, 0, _asset.size.width, _asset.size.height );
                _assetDimensions = new Dimension( _asset.size.width, _asset.size.height );
            }

            // Picks the smaller ratio so the whole asset fits in both directions, e.g. bounds
            // 400x300 and asset 800x400 give min(0.5, 0.75) = 0.5.
            if( _overlay.scalingBehavior != ScalingBehavior.NONE )
            {
                // fit the asset into the overlay bounds
                _scalingFactorAdjuster = Math.min( ( (float) _overlayDimensions.width / _assetDimensions.width ),
                                                   ( (float) _overlayDimensions.height / _assetDimensions.height ) );
            }

            // The renderer gets the overlay bounds as its window until onSizeChanged supplies the
            // measured view size.
            _renderer.setScalingBehavior( _overlay.scalingBehavior );
            _renderer.setContentDeclaredSize( _assetDimensions );
            _renderer.setWindowSize( _overlayDimensions );
            _renderer.setHorizontalJustification( _overlay.horizontalJustification );
            _renderer.setVerticalJustification( _overlay.verticalJustification );
        }
    }

    @Override
    public void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        if( _useAssetScaling == true )
        {
            super.onSizeChanged( w, h, oldw, oldh );
        }
        else
        {
            // Only the screen rect and the renderer window change here; _overlayRect is recomputed
            // from the new screen rect on the next draw through updateRects.
            _screenRect.set( 0, 0, w, h );
            _renderer.setWindowSize( new Dimension( w, h ) );

            DpsLog.v( DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom );

        }
    }

    @Override
    public void onDraw( Canvas c )
    {
        if( _useAssetScaling == true )
        {
            super.onDraw( c );
        }
        else
        {
            // Swap the posted bitmap into our canvasBitmap.
            if( _postedBitmap != null )
            {
                // The old canvas bitmap is released before being replaced, and the posted one is
                // cleared so later draws don't swap it in again.
                if( _canvasBitmap != null )
                {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            if( _renderer.isViewportScalable() == true )
            {
                // The bitmap is drawn only when it exists, has a non-empty draw rect, was rendered
                // at the current scaling factor and the view is not at its anchor scale; otherwise
                // only color 0 is drawn.
                if( ( _canvasBitmap == null ) || ( _canvasBitmap.getDrawRect() == null ) || ( _canvasBitmap.getDrawRect().isEmpty() == true ) || ( _scalingFactor == _anchorScalingFactor ) || ( _canvasBitmap.getScalingFactor() != _scalingFactor ) )
                {
                    c.drawColor( 0 );
                }
                else
                {
                    updateRects( _canvasBitmap.getDrawRect() );

                    try
                    {
                        c.drawBitmap( _canvasBitmap.getBitmap(), null, _canvasBitmapRect, null );
                    }
                    catch( Exception e )
                    {
                        DpsLog.e( DpsLogCategory.PDF, e );
                    }
                }
            }
            else
            {
                // Without a rendered bitmap the current viewport still drives the layout, so the
                // background and placeholder land in the right place before the first bitmap
                // arrives.
                Rect viewport = _canvasBitmap == null ? _currentViewport : _canvasBitmap.getDrawRect();
                updateRects( viewport );

                // Paint bg color for bounds
                paintBackgroundColor( c, _overlayRect, _overlay.backgroundColor );

                if( _canvasBitmap != null && _canvasBitmap.getBitmap() != null )
                {
                    c.drawBitmap( _canvasBitmap.getBitmap(), null, _canvasBitmapRect, null );
                }
                else
                {
                    // The clip is left in place for the rest of this draw, so the pdf background
                    // colour fills only the area the bitmap would occupy.
                    c.clipRect( _canvasBitmapRect, Region.Op.INTERSECT );
                    c.drawColor( _overlay.pdfBackgroundColor ); // background color around/behind the pdf image
                }
            }
        }
    }

    /**
     * Fills only the canvas area outside overlayRect with backgroundColor, leaving the overlay
     * region for the bitmap.
     */
    private void paintBackgroundColor( Canvas c, Rect overlayRect, int backgroundColor )
    {
        // Above and bottom span the full canvas width; left and right cover only the overlay's
        // rows, so no pixel is painted twice. E.g. a 100x100 canvas with overlay (20,10,80,90)
        // gives above 0..10 rows, bottom 90..100, left columns 0..20 and right 80..100 on rows
        // 10..90.
        _background.above.set( 0, 0, c.getWidth(), overlayRect.top );
        _background.bottom.set( 0, overlayRect.bottom, c.getWidth(), c.getHeight() );
        _background.left.set( 0, overlayRect.top, overlayRect.left, overlayRect.bottom );
        _background.right.set( overlayRect.right, overlayRect.top, c.getWidth(), overlayRect.bottom );

        _background.paint.setColor( backgroundColor );
        if( !_background.above.isEmpty() )
            c.drawRect( _background.above, _background.paint );
        if( !_background.left.isEmpty() )
            c.drawRect( _background.left, _background.paint );
        if( !_background.right.isEmpty() )
            c.drawRect( _background.right, _background.paint );
        if( !_background.bottom.isEmpty() )
            c.drawRect( _background.bottom, _background.paint );
    }


    /**
     * Recomputes _overlayRect and _canvasBitmapRect from the screen rect, crop box, scaling factor
     * and justification, placing the bitmap at the later of the overlay origin and the source rect
     * origin.
     */
    private void updateRects( Rect sourceRect )
    {
        Rect cropBoxFromPDF = null;
        if( _canvasBitmap instanceof RefCountedPdfBitmap )
        {
            if( _canvasBitmap.getBitmap() != null )
            {
                cropBoxFromPDF = ( (RefCountedPdfBitmap) _canvasBitmap ).getCropBox();
            }
        }
        // A non-empty crop box reported by a loaded PDF bitmap replaces the declared one and stays
        // in _cropBox for later draws.
        if( cropBoxFromPDF != null && !cropBoxFromPDF.isEmpty() )
        {
            _cropBox.set( cropBoxFromPDF );
        }

        _overlayRect.set( PdfUtils.calculateOverlayRect( new Dimension( _screenRect.width(), _screenRect.height() ), new Dimension( _cropBox.width(), _cropBox.height() ), _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification ) );

        int tx = _overlayRect.left;
        int ty = _overlayRect.top;

        if( sourceRect != null && !sourceRect.isEmpty() )
        {
            tx = Math.max( tx, sourceRect.left );
            ty = Math.max( ty, sourceRect.top );
        }
        // PDF bitmaps from a scalable viewport are drawn at their own pixel size; everything else
        // is stretched to the overlay rect's size.
        if( _asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null )
        {
            _canvasBitmapRect.set( tx, ty, tx + _canvasBitmap.getBitmap().getWidth(), ty + _canvasBitmap.getBitmap().getHeight() );
        }
        else
            _canvasBitmapRect.set( tx, ty, tx + _overlayRect.width(), ty + _overlayRect.height() );
        // For an isomorphic overlay whose bounds equal the asset size and whose crop box is within
        // 2 pixels of it, each bitmap edge less than 3 pixels from the screen edge is snapped onto
        // it, e.g. left 2 against screen left 0 becomes 0, and the overlay rect then matches the
        // snapped bitmap rect.
        if( _overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
            && _overlayDimensions.equals( _assetDimensions )
            && ( Math.abs( _assetDimensions.width - _cropBox.width() ) < 3 && Math.abs( _assetDimensions.height - _cropBox.height() ) < 3 ) )
        {
            // Snap bitmap edges lying within 3 pixels of the screen rect onto it.
            _canvasBitmapRect.left = Math.abs( _canvasBitmapRect.left - _screenRect.left ) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs( _canvasBitmapRect.top - _screenRect.top ) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs( _canvasBitmapRect.right - _screenRect.right ) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs( _canvasBitmapRect.bottom - _screenRect.bottom ) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
            _overlayRect.set( _canvasBitmapRect );
        }
    }

    @Override
    public ImageOverlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }
}
