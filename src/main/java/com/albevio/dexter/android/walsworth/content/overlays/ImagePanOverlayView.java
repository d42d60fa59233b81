/*
 * Shows a pannable and, when the size allows, zoomable image or PDF inside a 2D scroll view whose
 * content stays hidden until the user taps it. The constructor picks the content view by asset
 * type, derives chunk counts, scale limits, an initial scale and an initial scroll position from
 * the overlay bounds and initial viewport, and wires gestures. Single tap reveals and unlocks the
 * content; double tap or losing focus hides it, locks it and resets it to the initial scale and
 * position. A lifecycle delegate passes each visibility event on to the content view, and layer
 * type and memory queries also go to the content view.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.ImagePanOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.AssetView;
import com.albevio.dexter.android.walsworth.content.CrossfadeView;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    private final ImagePanOverlay _overlay;
    private final DynamicContentContext _contentContext;

    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    private final ScrollView2D _scrollView;

    private final boolean _scalingEnabled;
    private final int _initialScrollX;
    private final int _initialScrollY;

    /**
     * Filled by the injection call in the constructor, not by a constructor parameter.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject ViewFactory _viewFactory;

    public ImagePanOverlayView( CollectionContext collectionContext, DynamicContentContext contextSource, ImagePanOverlay overlay, float anchorScale, SignalFactory signalFactory )
    {
        if( collectionContext == null || contextSource == null || overlay == null )
            throw new IllegalArgumentException( "context and overlay must not be null" );

        // Must run before the renderer factory and view factory are used below; both are null
        // until then.
        MainApplication.getApplication().getApplicationGraph().inject( this );

        _contentContext = contextSource;
        _overlay = overlay;

        Rect initialViewport;
        // Without an initial viewport the whole asset is shown, so the initial scale below becomes
        // the fill scale.
        if( _overlay.initialViewport == null )
            initialViewport = new Rect( 0, 0, _overlay.asset.size.width, _overlay.asset.size.height );
        else
            initialViewport = _overlay.initialViewport;

        if( _overlay.asset instanceof RasterAsset )
        {
            _contentView = new AssetView( collectionContext, _overlay.asset, _rendererFactory.rendererForAsset( _overlay.asset ), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory );
        }
        else if( _overlay.asset instanceof PdfAsset )
        {
            // PDFs get two views of the same asset, a scaled one and one rendered with the PDF
            // renderer for the viewport, combined in a crossfade view with 200 passed as its last
            // argument.
            AssetView scaledForegroundView = new AssetView( collectionContext, _overlay.asset, _rendererFactory.rendererForAsset( _overlay.asset ), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory );
            AssetView viewportForegroundView = new AssetView( collectionContext, _overlay.asset, _rendererFactory.rendererForPdfAsset( (PdfAsset) _overlay.asset, true, null ), LoadPriority.ContentType.OVERLAY_VIEWPORT,
                                                              anchorScale, 1.0f, signalFactory );

            _contentView = new CrossfadeView( collectionContext.getActivity(), LoadPriority.ContentType.OVERLAY, null, scaledForegroundView, viewportForegroundView, signalFactory, 200 );
        }
        else
        {
            throw new IllegalArgumentException( "Unhandled asset type " + _overlay.asset );
        }

        // Each visibility event first updates this overlay and then is forwarded to the content
        // view's own delegate, so the content loads and frees itself in step with the overlay.
        _lifecycleDelegate = new OverlayLifecycleDelegate( this, null, signalFactory )
        {
            @Override
            public void onInView()
            {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear( int subPriority, WindowLocation windowLoc )
            {
                super.onNear( subPriority, windowLoc );
                _contentView.getLifecycleDelegate().onNear( subPriority, windowLoc );
            }

            @Override
            public void onFar( int subPriority, WindowLocation windowLoc )
            {
                super.onFar( subPriority, windowLoc );
                _contentView.getLifecycleDelegate().onFar( subPriority, windowLoc );
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Losing focus hides the content and resets zoom and scroll, as a double tap does.
                setOverlayEnabled( false );
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                // Always reports FULL, whatever state the content view is in.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView( collectionContext.getActivity() );
        _scrollView.setContentDescription( _overlay.contentDescriptionForAutomation );

        float viewportChunkRatioX = _overlay.bounds.width();
        float viewportChunkRatioY = _overlay.bounds.height();
        // Chunk counts are how many bounds-sized pages the asset spans, e.g. a 1600-wide asset in
        // 400-wide bounds gives 4.
        float horizontalChunkCount = _overlay.asset.size.width / viewportChunkRatioX;
        float verticalChunkCount = _overlay.asset.size.height / viewportChunkRatioY;

        _scrollView.setDimensionsOfScrollableContent( ScrollView2D.SnappingType.NONE, _overlay.bounds.width(), horizontalChunkCount, _overlay.bounds.height(), verticalChunkCount, false );

        float minScale = 1.0f;
        float maxScale = 1.0f;

        // compute minScale and maxScale
        float minScaleX = viewportChunkRatioX / _overlay.asset.size.width;
        float minScaleY = viewportChunkRatioY / _overlay.asset.size.height;

        // The larger ratio makes the asset cover the bounds at minimum zoom, e.g. bounds 400x300
        // and asset 1600x600 give max(0.25, 0.5) = 0.5.
        minScale = Math.max( minScaleX, minScaleY );

        if( maxScale < minScale )
            maxScale = minScale;

        // Both limits end at or below 1: an asset smaller than the bounds, e.g. 200x100 in
        // 400x300, gives minScale 3, raised maxScale to 3, then both clamp to 1, which turns
        // scaling off.
        maxScale = Math.min( maxScale, 1.0f ); // don't zoom in more than native resolution
        minScale = Math.min( minScale, maxScale );

        float scaleX = viewportChunkRatioX / initialViewport.width();
        float scaleY = viewportChunkRatioY / initialViewport.height();
        // Scale that fits the initial viewport into the bounds, clamped to the limits, e.g. an
        // 800x600 viewport in 400x300 bounds gives 0.5.
        float initialScale = Math.max( scaleX, scaleY );
        initialScale = Math.min( Math.max( initialScale, minScale ), maxScale );

        // The content is laid out at the asset's native pixel size, and the scroll view scales it
        // down.
        RelativeLayout.LayoutParams assetLayoutParams = new RelativeLayout.LayoutParams( _overlay.asset.size.width, _overlay.asset.size.height );
        _scrollView.addView( _contentView.getView(), 0, assetLayoutParams );

        // Kept so that re-enabling the overlay restores the zoom setting, since disabling it turns
        // scaling off.
        _scalingEnabled = minScale != maxScale;
        _scrollView.setScalingEnabled( _scalingEnabled );
        _scrollView.setScalingLimits( minScale, maxScale, initialScale, true );

        _scrollView.setDoubletapEnabled( false );

        float initialScrollXRatio = _overlay.anchorPoint.x * viewportChunkRatioX;
        float initialScrollYRatio = _overlay.anchorPoint.y * viewportChunkRatioY;
        // E.g. viewport left 100, anchor x 0.5, bounds width 400 and initial scale 0.5 give 100 +
        // 200 * (-0.5) = 0; the int cast truncates toward zero.
        _initialScrollX = (int) ( initialViewport.left + initialScrollXRatio * ( initialScale - 1 ) );
        _initialScrollY = (int) ( initialViewport.top + initialScrollYRatio * ( initialScale - 1 ) );

        _scrollView.setVerticalScrollBarEnabled( false );
        _scrollView.setHorizontalScrollBarEnabled( false );

        _scrollView.setGestureListener( new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed( MotionEvent e )
            {
                // A tap is consumed only when it reveals hidden content, so taps on visible
                // content go on to other handling.
                if( _scrollView.getContentView()
                               .getVisibility() == View.INVISIBLE )
                {
                    setOverlayEnabled( true );
                    return true;
                }
                else
                {
                    return false;
                }
            }

            @Override
            public boolean onDoubleTap( MotionEvent e )
            {
                boolean consumed = false;

                if( _scrollView.getContentView()
                               .getVisibility() == View.VISIBLE )
                {
                    setOverlayEnabled( false );
                    consumed = true;
                }

                return consumed;
            }
        } );

        // The overlay starts hidden and locked at its initial position.
        setOverlayEnabled( false );
    }

    /**
     * Enabling shows the content and allows scrolling and, if the limits differ, scaling;
     * disabling hides it, locks input and returns it to the default scale and the initial scroll
     * position.
     */
    private void setOverlayEnabled( boolean enabled )
    {
        if( enabled == true )
        {
            _scrollView.getContentView()
                       .setVisibility( View.VISIBLE );
            _scrollView.setScrollingEnabled( true );
            _scrollView.setScalingEnabled( _scalingEnabled );
        }
        else
        {
            _scrollView.getContentView()
                       .setVisibility( View.INVISIBLE );
            _scrollView.setScrollingEnabled( false );
            _scrollView.setScalingEnabled( false );
            _scrollView.setScaleToDefault();
            // Any running animation is ended before the jump to the initial position.
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition( _initialScrollX, _initialScrollY, false, true );
        }
    }

    @Override
    public View getView()
    {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType( int layerType )
    {
        return _contentView.setLayerType( layerType );
    }

    @Override
    public int getMemoryEstimate( IContentLifecycle.LifecycleState state )
    {
        return _contentView.getMemoryEstimate( state );
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }
}
