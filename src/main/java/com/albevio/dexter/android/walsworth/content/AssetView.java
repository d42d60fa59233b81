package com.albevio.dexter.android.walsworth.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.UiUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Common class for rendering Asset assets
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    /**
     * MAIN renders synchronously on the UI thread through render(). BACKGROUND starts
     * renderAsync() and delivers the result later through postBitmap().
     */
    public enum ThreadPreference
    {
        MAIN,
        BACKGROUND,
    }

    // Injected dependencies

    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;

    // Internal state variables

    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    /**
     * Computed once in the constructor and never recomputed, even if the scaling factors change
     * later.
     */
    private final int _memoryEstimate;                      // Measured in bytes

    protected final Rect _currentViewport = new Rect();
    private ListenableFuture<RefCountedBitmap> _future = null;
    private int _renderGeneration = 0;
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    protected float _scalingFactor = 1.0f;
    protected float _scalingFactorAdjuster = 1.0f;          // Multiplied into the scaling factors passed in
    protected float _anchorScalingFactor = 1.0f;            // Adjusted anchor scaling factor
    private boolean _scaleActive = false;
    protected boolean _isBitmapRendered = false;
    protected final Rect _canvasBitmapRect = new Rect();

    /**
     * Read by the runnable at run time, so a lifecycle change made after posting still decides
     * whether it loads or unloads.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * Lets only one delayed post of the runnable be pending at a time. It is cleared when posting
     * and set again when the run finishes.
     */
    private boolean _loadRunnableCompleted = true;
    private final Runnable _loadAndUnloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (_shouldRenderAsset)
                {
                    loadContent(ThreadPreference.BACKGROUND);
                }
                else
                {
                    cancelAndReset();
                }
            }
            finally
            {
                // Set in finally so a throwing load or reset cannot block postLoadContent(false)
                // from posting again.
                _loadRunnableCompleted = true;
            }
        }
    };

    // Internal interface component variables

    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * @param asset   the Asset being painted. Must be non-null and have a non-null size.
     */
    public AssetView(CollectionContext context, Asset asset, AbstractRenderer renderer, final LoadPriority.ContentType contentType, float anchorScalingFactor, float scalingFactorAdjuster, SignalFactory signalFactory)
    {
        // The context's activity is the View context. Injection must come before _bitmapUtils is
        // used for the memory estimate below.
        super(context.getActivity());

        // Injection
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Precondition checks
        if (renderer == null)
            throw new IllegalArgumentException("Renderer is null");
        if (asset == null)
            throw new IllegalArgumentException("Asset is null");
        if (asset.size == null)
            throw new IllegalArgumentException("Asset size is null");

        // Wire common content
        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _scalingFactorAdjuster = scalingFactorAdjuster;

        // Calculate memory
        float scalingFactor = (_asset instanceof PdfAsset) ? (anchorScalingFactor * _scalingFactorAdjuster) : 1.0f;
        // Only PdfAsset sizes are scaled. For example, 1000x800 with anchor 2.0 and adjuster 0.75
        // passes 1500x1200. Other assets use their raw size.
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(
                Math.round(_asset.size.width * scalingFactor),
                Math.round(_asset.size.height * scalingFactor),
                Bitmap.Config.ARGB_8888);

        // Lifecycle delegate
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
        {
            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);

                // A pending runnable is removed first so a delayed unload cannot undo this load.
                // The flag must be true before loading, because postBitmap drops bitmaps while it
                // is false.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, subPriority));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView()
            {
                super.onInView();

                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);

            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);

                // Background types keep rendering while FAR, matching the FAR case of
                // getMemoryEstimate. All other types unload.
                switch (contentType)
                {
                case OVERLAY_BACKGROUND:
                case TILE_BACKGROUND:

                    _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, subPriority));
                    _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                    _shouldRenderAsset = true;
                    loadContent(ThreadPreference.BACKGROUND);
                    break;

                default:

                    _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                    _shouldRenderAsset = false;
                    unloadInternal();
                    break;
                }
            }

            @Override
            public void onOutside()
            {
                super.onOutside();

                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();

                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };
        // Starts blocked; the blocker is only removed once a bitmap is posted with
        // ReadyState.FULL.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter()
    {
        // Only background types render here, and they render synchronously, so the UI thread
        // blocks until the bitmap exists.
        switch (_contentType)
        {
        case OVERLAY_BACKGROUND:
        case TILE_BACKGROUND:

            _shouldRenderAsset = true;
            loadContent(ThreadPreference.MAIN);
            break;
        }
    }

    @Override
    public void onImmediateScreenExit()
    {
        // Nothing to do
    }

    /**
     * An immediate post cancels any in-flight render and always posts. A non-immediate post is
     * delayed 500 ms and dropped while an earlier one has not run yet.
     */
    private synchronized void postLoadContent(boolean postImmediate)
    {
        if (!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");

        if (postImmediate)
        {
            // Cleared so that loadContent, when the runnable runs, does not return early.
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null)
                _future.cancel(true);

            // Post without delay
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        }
        // Only allow one posting at a time
        else if (_loadRunnableCompleted)
        {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }

    /**
     * Render this bitmap
     * @param thread
     */
    private synchronized void loadContent(final ThreadPreference thread)
    {
        // Must enforce this, we depend on main thread
        if (!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");

        // If we are done then stop
        if (_isBitmapRendered)
            return;
        // Scalable renderers only render while scaled away from the anchor and in view
        else if (_renderer.isViewportScalable() && !((_scalingFactor != _anchorScalingFactor) && (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)))
            return;

        // Blocks the UI thread for the whole render. Any async future is cancelled first so only
        // this result is posted.
        if (thread == ThreadPreference.MAIN)
        {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), this.hashCode());

            // Cancel any background rendering that snuck in
            if (_future != null)
                _future.cancel(true);

            try
            {
                // Block until we have the image
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass().getSimpleName(), this.hashCode(), _contentType, _asset.uri);
                RefCountedBitmap bitmap = _renderer.render();
                postBitmap(bitmap);
            }
            catch (InterruptedException e)
            {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Interrupted while synchronously displaying poster!");
                // Leaves the ready state at NONE with the visibility blocker added.
                cancelAndReset();
            }
            catch (ExecutionException e)
            {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Exception thrown while synchronously displaying poster!");
                cancelAndReset();
            }
            catch (OutOfMemoryError e)
            {
                // Uh-oh, this could be because there is not enough memory, or because the bitmap is larger than the app is allowed to use.  No good way to tell...
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                cancelAndReset();
                // Runs after the local bitmaps have already been released by cancelAndReset.
                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
            }
        }

        else if (_future == null && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE)
        {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), this.hashCode(), _asset.uri);
            final int generation = ++_renderGeneration;
            _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
            {
                @Override
                public void onFailure(Throwable t)
                {
                    // Cancellation is expected from cancel(true) calls in this class, so it is not
                    // logged.
                    if (t instanceof OutOfMemoryError)
                    {
                        // Uh-oh, this could be because there is not enough memory, or because the bitmap is larger than the app is allowed to use.  No good way to tell...
                        DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                    }
                    else if (!(t instanceof CancellationException))
                        DpsLog.w(DpsLogCategory.ARTICLE_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);

                    // Only failures of the latest render clear _future here. Success clears it in
                    // postBitmap on the main thread.
                    synchronized(AssetView.this)
                    {
                        if (_renderGeneration == generation)
                            _future = null;
                    }
                }

                @Override
                public void onSuccess(final RefCountedBitmap bitmap)
                {
                    // The callback may arrive on any thread, but postBitmap throws unless it runs
                    // on the main thread.
                    if (_threadUtils.isMainThread())
                        postBitmap(bitmap);
                    else
                    {
                        _threadUtils.postOnUiThread(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        postBitmap(bitmap);
                                    }
                                }, 0, false);
                    }
                }
            });
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Layer type requests are declined: this always returns false without changing anything.
        return false;
    }

    /**
     * Approximate the size, in bytes, of the canvas bitmap for this Renderer.
     *
     * @return the estimated size of this content
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        int memory=0;
        // Must stay in line with the lifecycle callbacks: memory is non-zero exactly in the states
        // where the delegate loads. Any unlisted state throws.
        switch (lifecycleState)
        {
        case EXIT_FAR:
        case OUTSIDE:
            // All assets need to unload when outside or exiting far
            memory = 0;
            break;

        case FAR:
            switch (_contentType)
            {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                memory =  _memoryEstimate;
                break;

            default:
                memory = 0;
                break;
            }
            break;

        case NEAR:
            switch (_contentType)
            {
            case OVERLAY_VIEWPORT:
            case TILE_VIEWPORT:
                // Viewport should wait until they are in view to load
                memory = 0;
                break;

            default:
                memory =  _memoryEstimate;
                break;
            }
            break;

        case IN_VIEW:
            memory = _memoryEstimate;
            break;

        default:
            throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
        }

        return memory;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScaleFactor, Rect viewport, boolean onScaleEnd)
    {
        // Both factors are multiplied by the adjuster. For example, anchor 2.0 with adjuster 0.5
        // is stored as 1.0.
        currentScaleFactor = currentScaleFactor * _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _scaleActive = !onScaleEnd;

        // Viewport scaling
        if (_renderer.isViewportScalable())
        {
            // Value check
            if (currentScaleFactor <= 0)
                throw new IllegalArgumentException("Scaling factor must be greater than 0");

            // Update viewport scaling
            if (currentScaleFactor != _scalingFactor)
            {
                _scalingFactor = currentScaleFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // Pre-checks
            if (!_currentViewport.equals(viewport))
            {
                // Viewport has changed, update references
                if (viewport != null)
                    _currentViewport.set(viewport);
                else
                    _currentViewport.setEmpty();

                // Set the viewport right away so renders during scale only cover what is needed
                _renderer.setViewport(viewport);
            }

            // Load later if these passed
            if (onScaleEnd)
            {
                // Cancel any posted load calls
                cancelAndReset();

                // Exact float comparison. Only a scale landing exactly on the anchor stops
                // rendering and blocks visibility.
                if (_scalingFactor == _anchorScalingFactor)
                {
                    // At anchor scale, stop rendering
                    _lifecycleDelegate.addVisibilityBlocker(this);
                }
                else if (isRelativeRectInViewBounds(viewport) && (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW))
                {
                    // Post will make sure we use the latest viewport when we get the delayed call
                    postLoadContent(true);
                }
            }
        }

        // No viewports, just zoom the whole page
        else
        {
            // The current factor is recorded, but the renderer receives the anchor factor for both
            // arguments.
            _scalingFactor = currentScaleFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public synchronized void setViewportWhenScaled(Rect viewport, boolean viewInMotion)
    {
        // Check first before doing extra busy work
        if (!_renderer.isViewportScalable())
            return;
        // Viewport unchanged during motion, no need to keep posting new updates
        else if (_currentViewport.equals(viewport) && viewInMotion)
            return;

        // Viewport has changed, update references
        if (viewport != null)
            _currentViewport.set(viewport);
        else
            _currentViewport.setEmpty();

        // While a render is in flight, the renderer viewport is left alone. postBitmap re-renders
        // afterwards if the viewport drifted.
        if (_future == null)
        {
            // Set viewport below if we are scaling or else we dont update the viewport anywhere else while the below 'if' fails
            _renderer.setViewport(viewport);

            // In motion, the load is delayed 500 ms and coalesced; at rest, it is posted
            // immediately.
            if (_scaleActive || (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW || !isRelativeRectInViewBounds(viewport)))
                // We are not in view, skip load
                cancelAndReset();
            else
                // We are at rest, load the final viewport
                postLoadContent(!viewInMotion);
        }
    }

    /**
     * Shows a rendered bitmap. Must be called on the main thread.
     * @param bitmap
     */
    protected synchronized void postBitmap(final RefCountedBitmap bitmap)
    {
        if (!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Call this from the main thread");

        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), this.hashCode());

        // The future has either completed, throw exception or no, either way its finished
        _future = null;

        // Stop if we want to unload and show nothing
        if (!_shouldRenderAsset)
        {
            // The bitmap is released here because it will not be kept or drawn.
            if (bitmap != null)
                bitmap.release();
            return;
        }

        // Set even when the bitmap is null, so loadContent will not retry until cancelAndReset
        // clears the flag.
        _isBitmapRendered = true;

        // Same bitmap already posted
        if (_postedBitmap == bitmap)
        {
            // The same instance is already held, so it is neither released nor stored again.
            setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }


        // Nothing to post
        if (bitmap == null)
        {
            // Don't set visibility blocker - we shouldn't show an error
            return;
        }

        // Reset postedBitmap
        if (_postedBitmap != null)
        {
            // A bitmap posted but not yet taken by onDraw is released when replaced.
            _postedBitmap.release();
            _postedBitmap = null;
        }

        // Store reference to bitmap
        _postedBitmap = bitmap;

        // Set the state to full before invalidating,to avoid creating a blank frame
        // The view will render ASAP, either on a hardware thread or the next ui cycle
        setReadyState(IContentLifecycle.ReadyState.FULL);

        // Invalidate for onDraw
        UiUtils.postInvalidateWithCompatibility(this);

        // We are scaled to fit when we are not scalable with null viewports
        boolean isViewportNull = (_renderer.getViewport() == null || _renderer.getViewport().isEmpty());
        boolean isCurrentViewportNull = (_currentViewport == null || _currentViewport.isEmpty());

        // If the view has changed since the rendering was started, then re-render
        if (_renderer.isViewportScalable() && !isViewportNull && !isCurrentViewportNull
                && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport()))
        {
            // Run this again to process the new viewport
            _renderer.setViewport(_currentViewport);
            // Delayed and coalesced, so rapid drift produces one re-render.
            postLoadContent(false);
        }
    }

    /**
     * @param testRect this rectangle is relative to this view
     * @return whether this rect is within view bounds, including partial overlaps.
     */
    protected boolean isRelativeRectInViewBounds(Rect testRect)
    {
        // Edges use strict comparisons. In a 500 px wide view, left 499 overlaps and left 500 does
        // not; right 0 does not either.
        return testRect != null && !testRect.isEmpty() &&
                testRect.right > 0 &&
                testRect.bottom > 0 &&
                testRect.left < getWidth() &&
                testRect.top < getHeight();
    }

    /**
     * Cancel all rendering, release memory.
     * Doesn't unload the renderer
     */
    private synchronized void cancelAndReset()
    {
        // Cleared so the next loadContent renders again instead of returning early.
        _isBitmapRendered = false;
        // NONE also adds the visibility blocker.
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null)
        {
            _future.cancel(true);
            _future = null;
        }
        // Called even when _future is null, which also covers renders started without a future.
        _renderer.cancel();

        // Nullify them all.
        if (_postedBitmap != null)
        {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null)
        {
            _canvasBitmap.release();
            _canvasBitmap = null;

            // The visibility toggle only runs when the view is VISIBLE, and forces a redraw that
            // clears the released bitmap.
            setBackgroundColor(0);
            // reset the visbility of this view to clear the screen
            int lastState = getVisibility();
            if (lastState == View.VISIBLE)
            {
                // Visible to invisible, system will call onDraw()
                setVisibility(View.INVISIBLE);
                setVisibility(lastState);
            }
        }
    }

    /**
     * Free resources
     */
    private void unloadInternal()
    {
        // Rendering is cancelled and bitmaps are released before the renderer is unloaded.
        cancelAndReset();
        _renderer.unload();
    }

    /**
     * FULL is the only state that removes the visibility blocker; every other state adds it.
     */
    private void setReadyState(IContentLifecycle.ReadyState readyState)
    {
        _lifecycleDelegate.setReadyState(readyState);
        if (readyState == IContentLifecycle.ReadyState.FULL)
        {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        }
        else
        {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    private boolean equalRectWithinThreshold(Rect r1, Rect r2)
    {
        // The tolerance is under 3 px, so a difference of 2 px counts as equal.
        return  Math.abs(r1.left - r2.left) < 3 &&
                Math.abs(r1.top - r2.top) < 3 &&
                Math.abs(r1.width() - r2.width()) < 3 &&
                Math.abs(r1.height() - r2.height()) < 3;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // If we are posted and ready, then replace the old
        if (_postedBitmap != null)
        {
            // Release old
            if (_canvasBitmap != null)
            {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            // Set new
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        // Nothing to draw, clear the canvas
        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
        {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }

        else    // we have both a _canvasBitmap holder and a valid Bitmap
        {
            if (_renderer.isViewportScalable())
            {
                if (_canvasBitmap.getDrawRect() == null)
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "If the viewport is scalable, then the draw rect must not be null - asset: %s", _asset.uri);
                else
                {
                    // Exact float comparison. A bitmap rendered at another scale is not drawn; the
                    // canvas is cleared until a matching one arrives.
                    if (_canvasBitmap.getScalingFactor() == _scalingFactor)
                    {
                        try
                        {
                            // Draw exceptions are logged and not rethrown, so one bad bitmap
                            // cannot abort the frame.
                            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getDrawRect(), null);
                            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getDrawRect(), _asset.uri);
                        }
                        catch (Exception e)
                        {
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e);
                        }
                    }

                    else
                    {
                        // Clearing leaves a blank screen until the matching bitmap is drawn
                        canvas.drawColor(Color.TRANSPARENT);
                        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                    }
                }
            }

            else    // (!_renderer.isViewportScalable())
            {
                int width = getWidth();
                int height = getHeight();
                // The bitmap is stretched to the full view size regardless of its own aspect
                // ratio.
                _canvasBitmapRect.set(0, 0, width, height);	// Need this so the image is scaled to fit this canvas/view
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        }
    }
}
