/*
 * Plays a sequence of image files as a timed animation and lets the user scrub through it by
 * swiping or flinging. A prerendering thread decodes upcoming frames into a small ring of
 * BitmapFactory.Options. A drawing thread paces those frames by framesPerSecond and swaps each one
 * into _currBitmap. A scrolling thread decodes frames picked by gestures. onDraw on the UI thread
 * paints _currBitmap and hands control back to the drawing thread through _hasUIDrawBitmap and
 * _setImageBitmapLock. The lifecycle delegate and the fragment's stopped signal start, stop and
 * reset these threads as the overlay's visibility changes.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.ImageSequenceOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A view owned by the collection's lifecycle; gestures reach it through the listener returned by
 * getOnGestureListener and getOnDoubleTapListener.
 */
public class ImageSequenceOverlayView extends View implements HasOnDoubleTapListener, HasOnGestureListener, IOverlayView {

    /**
     * The application graph injects these four fields at the start of the constructor, before
     * anything below reads them.
     */
    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Ring of decoded frames shared by the prerendering and drawing threads and also used as their
     * monitor. The first prerendering thread creates it with _bufferSize slots and it is kept
     * afterwards.
     */
    private BitmapFactory.Options[] _bitmapBuffer;
    /**
     * The default of two slots is cut down in the constructor when there are fewer frames, so a
     * one-image sequence gets one slot.
     */
    private int _bufferSize = 2;

    /**
     * The frame onDraw paints. The drawing and scrolling threads replace it by swapping, and it
     * also serves as a monitor, so the object being locked can change between calls.
     */
    BitmapFactory.Options _currBitmap = null;

    /**
     * Monitor the prerendering and drawing threads wait on for buffer space or a ready frame.
     * stopPrerenderingThread and stopDrawingThread also hold it while requesting exit.
     */
    private final Object _drawLock = new Object();
    /**
     * The drawing thread sleeps out the frame interval on this monitor so that stopDrawingThread
     * can wake it early.
     */
    private final Object _sleepLock = new Object();
    /**
     * Handshake monitor: the drawing thread waits here until onDraw has painted the frame it
     * handed over.
     */
    private final Object _setImageBitmapLock = new Object();
    /**
     * True once onDraw has painted the last frame handed over. The drawing thread sets it false
     * after each swap, and it starts true so the first frame is not held back.
     */
    private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true);
    /**
     * Slot the drawing thread last took a frame from; -1 makes the first pre-increment land on
     * slot 0, in step with _availableBufferIndex.
     */
    private int _currentBufferIndex = -1;
    /**
     * Decoded frames waiting in the ring. Both threads change it, so it is only touched through
     * the synchronized accessors below.
     */
    private int _numberOfAliveBitmaps = 0;
    /**
     * Sequence index the prerendering thread last decoded. It starts at _currentDrawIndex so
     * decoding resumes at the frame after the one shown.
     */
    int _currentRenderIndex = -1;
    /**
     * Set by initLoop; the drawing thread decrements it on each pass over _loopEndIndex and stops
     * once it reaches 0.
     */
    private int _remainingLoopCount;
    private int _loopEndIndex;
    private long _previousDrawTimeStamp = 0;
    private long _timeDiffFromLastFrame = 0;
    /**
     * Milliseconds between frames, derived from framesPerSecond in the constructor.
     */
    private int _timeBetweenEachDraw = 0;
    private Rect _viewRect = new Rect(0,0,0,0);
    /**
     * Sequence index currently shown; -1 means nothing shown, either before the first frame or
     * after resetToInitialState.
     */
    private int _currentDrawIndex = -1;
    /**
     * Set when auto-start happens before the view is attached, because getHandler() is still null
     * then; onAttachedToWindow consumes it and starts drawing.
     */
    final AtomicBoolean _drawOnAttach = new AtomicBoolean(false);

    /**
     * Horizontal fling velocity is clamped to plus or minus this many pixels per second before it
     * reaches the scroller.
     */
    private final float MAX_FLING_PIXEL_VELOCITY = 2500;
    private final float FLING_FRICTION = .01f;
    /**
     * Frames advanced per pixel of horizontal swipe, recomputed on each touch down.
     */
    float _framePerPixel = 0;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final ImageSequenceOverlay _overlay;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private int _maxBitmapSize;
    String _sequencePaths[];
    /**
     * Memory reported for the IN_VIEW state, fixed at construction; 0 when the overlay has no
     * assets.
     */
    private final int _inViewMemoryEstimate;
    /**
     * Power-of-two downsampling factor applied to every decode of this sequence.
     */
    private int _inSampleSize;
    /**
     * Slot the prerendering thread decodes into next, advanced round-robin modulo _bufferSize.
     */
    private int _availableBufferIndex;

    /**
     * Null when swiping is disabled; the gesture code and the scrolling thread only reach it on
     * paths guarded by swipeEnabled.
     */
    OverScroller _scroller;
    /**
     * Records whether a fling was still running at the last touch down, so a tap that only stops a
     * fling does not also toggle playback or reach other listeners.
     */
    private boolean _wasFlingingWhenTapHappened = false;

    /**
     * The drawing and prerendering threads clear their own references when run ends;
     * stopScrollingThread clears the scrolling thread's reference.
     */
    ImageSequencePrerenderingThread _prerenderingThread;
    ImageSequenceDrawingThread _drawingThread;
    ImageSequenceScrollingThread _scrollingThread;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * Runs when the host fragment stops. Playback stops unless the activity is only being
     * recreated for a configuration change.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_collectionContext.getActivity().isChangingConfigurations())
                stopDrawingThread();
        }
    };

    public ImageSequenceOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ImageSequenceOverlay overlay,BitmapUtils bitmapUtils) {
        super(collectionContext.getActivity());
        // Injection must happen before the delegate below is built, because the delegate takes
        // _executor and _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if(overlay == null)
            throw new IllegalArgumentException("Overlay is null");

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;

        if(_overlay.contentDescriptionForAutomation != null)
            this.setContentDescription(_overlay.contentDescriptionForAutomation);

        // Maps lifecycle states to thread actions. In view prerenders when auto-start is on. Near
        // drops the buffered frames and stops scrolling. Far, outside, exit-far and unfocus all
        // reset to the initial state, which also recycles the shown frame.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this,
                _overlay.autoStart,
                _overlay.autoStartDelay,
                _collectionContext, _executor,
                _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.d(DpsLogCategory.OVERLAYS, "[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], framePerSecond [%s], autoPlayStopAtLast [%s], loopCount [%s]", _overlay.id,_currentDrawIndex,_sequencePaths.length,_overlay.reverseImageOrder,
                         _overlay.framesPerSecond, _overlay.autoPlayStopAtLast, _overlay.loopCount);

                // Only decoding starts here; frames are shown once something calls
                // startDrawingThread, such as onAutoStart or a tap.
                if(_overlay.autoStart) {
                    startPrerenderingThread();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                // Unlike resetToInitialState, this keeps _currBitmap and _currentDrawIndex, so the
                // last frame stays on screen.
                unloadBitmapBuffers();
                stopScrollingThread();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                resetToInitialState();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public void onAutoStart() {
                // initLoop must run before the drawing thread starts, because that thread checks
                // _remainingLoopCount on its first pass.
                initLoop();
                startPrerenderingThread();
                // With no handler the view is not attached yet, so drawing is deferred to
                // onAttachedToWindow.
                if(getHandler() != null)
                    startDrawingThread();
                else
                    _drawOnAttach.set(true);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always reports FULL, whatever the threads are doing.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // Depends only on the device's screen size; see getMaxBitmapSize.
        _maxBitmapSize = getMaxBitmapSize();
        setPadding(0, 0, 0, 0);

        if(_overlay.assets != null) {
            _sequencePaths = new String[_overlay.assets.size()];
            // With reverse order, path i takes asset n-1-i, so three assets a0,a1,a2 become
            // [a2,a1,a0]. Every later index refers to this array, not to the asset list.
            if(_overlay.reverseImageOrder)
            {
                for (int i = 0; i < _sequencePaths.length; i++) {
                    _sequencePaths[i] = _overlay.assets.get(_sequencePaths.length - 1 - i).uri.getPath();
                }
            }
            else
            {
                for (int i = 0; i < _sequencePaths.length; i++) {
                    _sequencePaths[i] = _overlay.assets.get(i).uri.getPath();
                }
            }

            // Keeps the ring from having more slots than there are frames.
            if(_bufferSize > _overlay.assets.size())
                _bufferSize = _overlay.assets.size();

            _availableBufferIndex = 0;
            // Integer milliseconds; for example, 24 fps gives 1000/24 truncated to 41 ms.
            _timeBetweenEachDraw = (int) (1000/(_overlay.framesPerSecond));

            // Only the first asset's size is read, and the resulting sample size and memory
            // estimate are applied to every frame.
            Dimension size = _overlay.assets.get(0).size;
            _inSampleSize = getMinimumInSampleSize(size,_maxBitmapSize);
            // memorySize is the estimate for one full-size frame. The divide-then-multiply below
            // only rounds the product down to a multiple of _inSampleSize; for example, 3 ×
            // 1,000,001 / 2 = 1,500,001, then × 2 = 3,000,002.
            int memorySize = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);

            // we take min of 3 in the view at a time
            int numBitmapsInView = Math.min(_sequencePaths.length, 3);

            // to account for inSampleSize, we multiply and then divide to "mimic" how much memory will be taken
            _inViewMemoryEstimate = (numBitmapsInView * memorySize / _inSampleSize) * _inSampleSize;
        } else
            _inViewMemoryEstimate = 0;

        // Fling physics come from an OverScroller only when swiping is enabled.
        if(_overlay.swipeEnabled){
            _scroller = new OverScroller(collectionContext.getActivity());
        } else {
            _scroller = null;
        }

        _gestureListener = initializeGestureDetector();

        // Hooks the fragment's stopped signal to the handler above.
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
    }

    private void initLoop()
    {
        // Loop counting: _remainingLoopCount drops by one each time _currentDrawIndex lands on
        // _loopEndIndex, and the drawing thread stops when it reaches 0. A loopCount of 0 (rotate
        // forever) starts below 0, so it never reaches 0.
        _remainingLoopCount = _overlay.loopCount == 0 ? -1 : _overlay.loopCount;
        // Stop-at-last ends each loop on the final frame; for example, with loopCount 1 and 5
        // frames it draws 0 through 4, decrements at 4 and stops there.
        if(_overlay.autoPlayStopAtLast)
        {
            _loopEndIndex = _sequencePaths.length -1;
        }
        else
        {
            // Nothing has been drawn yet, so the first frame drawn is 0 and that frame already
            // counts as a loop end. The extra count offsets it; for example, loopCount 2 draws 0,
            // 1 to n-1, 0, 1 to n-1, 0, then stops.
            if(_currentDrawIndex < 0)
            {
                _loopEndIndex = 0;
                if(_remainingLoopCount > 0)
                {
                    _remainingLoopCount++;
                }
            }
            else
            {
                // When resuming mid-sequence, each loop is a full cycle that ends back on the
                // frame now showing.
                _loopEndIndex = _currentDrawIndex;
            }
        }

    }

    /**
     * These counter accessors synchronize on the view itself because the prerendering and drawing
     * threads both change the count.
     */
    private synchronized int getNumberOfAliveBitmaps() {
        return _numberOfAliveBitmaps;
    }

    private synchronized void incrementAliveBitmaps() {
        _numberOfAliveBitmaps++;
    }

    private synchronized void decrementAliveBitmaps() {
        _numberOfAliveBitmaps--;
    }

    /**
     * Only the exiting prerendering thread resets the count, after it has emptied the ring.
     */
    private synchronized void resetNumberOfAliveBitmaps() {
        _numberOfAliveBitmaps = 0;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returns false and leaves the layer type unchanged for every requested type.
     */
    @Override
    public boolean setLayerType(int layerType) {
        // ignore layer type
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Only the IN_VIEW state reports memory; every other state reports 0.
        switch (state) {
            case IN_VIEW:
                return _inViewMemoryEstimate;
            default:
                return 0;
        }
    }

    /**
     * Lock order is _setImageBitmapLock then _currBitmap. The flag is set and the drawing thread
     * notified even when the bitmap is unusable, so the drawing thread is not left waiting.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(_currBitmap != null) {
            synchronized (_setImageBitmapLock) {
                synchronized (_currBitmap) {
                    if (isUsableBitmap(_currBitmap)) {
                        int width = getWidth();
                        int height = getHeight();
                        _viewRect.set(0,0,width,height);
                        // A null source rect draws the whole bitmap, stretched to fill the view.
                        canvas.drawBitmap(_currBitmap.inBitmap, null, _viewRect, null);
                    }
                }
                // Lets the drawing thread swap in the next frame.
                _hasUIDrawBitmap.set(true);
                _setImageBitmapLock.notify();
            }
        }
    }

    /**
     * On touch down it anchors at the shown frame and starts the scrolling thread. Each scroll
     * then converts accumulated pixels to a frame index, and a fling is handed to the scroller for
     * the scrolling thread to follow.
     */
    private OnGestureListener.SimpleOnGestureListener initializeGestureDetector() {
        return new OnGestureListener.SimpleOnGestureListener() {
            // Per-gesture state kept across callbacks of one gesture and reset on each down.
            private int frameToDraw = 0;
            private int totalPixelsScrolled = 0;
            private int frameIndexWhenSwipeStarted = -1;

            // Claims the down only while IN_VIEW, which keeps the parent from taking the swipe.
            @Override
            public boolean onDown(MotionEvent e) {
                // determines if this view should consume this event and NOT let the ViewPager swipe
                if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // For example, 40 frames on an 800 px wide view give 40 × 1.25 / 800 = 0.0625
                    // frames per pixel, so a full-width swipe covers 1.25 passes through the
                    // sequence.
                    if( _overlay.swipeEnabled){
                        // reset values
                        _framePerPixel = (_sequencePaths.length * 1.25f) / getWidth();
                        totalPixelsScrolled = 0;
                        // The swipe is measured from the frame shown at touch down.
                        frameIndexWhenSwipeStarted = _currentDrawIndex;   // save off the draw frame index
                        _lifecycleDelegate.manuallyStart();
                        startScrollingThread();   // start, if needed

                        // cancel any flings that may be happening
                        _wasFlingingWhenTapHappened = _scroller.computeScrollOffset();
                        _scroller.forceFinished(true);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            // The playback toggle runs here, but the event still continues to other listeners.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap();

                /*
                 * Allow extending class to access touches after this view consumes them -
                 * per the api...
                 * "true if the event is consumed, false if
                 * the event should continue to be dispatched."
                 */
                return false;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                /*
                 * Allow extending class to access touches after this view consumes them -
                 * per the api...
                 * "true if the event is consumed, false if
                 * the event should continue to be dispatched."
                 */
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Consumes a confirmed single tap when it only stopped a fling or when taps are
                // enabled.
                if ( _wasFlingingWhenTapHappened
                  || _overlay.tapEnabled){
                    return true;
                }
                return false;
            }

            // With taps enabled, a double tap clears the shown frame and stops playback.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if( _overlay.tapEnabled ) {
                    resetToInitialState();
                }
                return _overlay.tapEnabled;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
                // A null descriptor leaves the scroll to other handlers. A descriptor that
                // consumes all of it with zero delta claims the whole movement while doScroll does
                // the work.
                OnGestureListener.ScrollDescriptor sd = null;

                if( !_overlay.swipeEnabled){
                    // don't consume the event
                    sd = null;
                } else {
                    // consume the event, but don't do anything with it (do all scrolling stuff in 'doScroll()'
                    sd = new OnGestureListener.ScrollDescriptor();
                    sd.delta.x = 0;
                    sd.delta.y = 0;
                    sd.consumed.x = scroll.x;
                    sd.consumed.y = scroll.y;
                }
                return sd;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll, OnGestureListener.ScrollDescriptor descriptor) {
                // well, we are manually starting on a swipe, so make sure we stop any recurring draw threads
                if(_drawingThread != null && _drawingThread.isAlive()) {
                    // The first scroll during playback stops both playback threads and re-anchors
                    // at the shown frame, so scrubbing continues from there.
                    stopDrawingThread();
                    stopPrerenderingThread();
                    frameIndexWhenSwipeStarted = _currentDrawIndex;
                }

                // Frames follow the running pixel total times _framePerPixel. For example, anchor
                // 10, 0.05 frames per pixel and a total of 100 px gives frame 15.
                totalPixelsScrolled -= scroll.x;
                // When circular, the index wraps; for example, -3 with 10 frames gives (-3 % 10 +
                // 10) % 10 = 7.
                frameToDraw = frameIndexWhenSwipeStarted + (int)(_framePerPixel * totalPixelsScrolled);

                // ensure frame to draw is valid
                if(_overlay.circularViewEnabled) {
                    // (x % n + n) % n here, which keeps the index non-negative
                    frameToDraw = (frameToDraw % _sequencePaths.length + _sequencePaths.length) % _sequencePaths.length;
                } else {
                    // Otherwise the index is clamped to the range 0 to n-1.
                    if (frameToDraw < 0) {
                        frameToDraw = 0;
                    } else if (frameToDraw > _sequencePaths.length - 1){
                        frameToDraw = _sequencePaths.length - 1;
                    }
                }

                // The thread was started on touch down; requestFrame ignores a frame equal to the
                // last one requested.
                _scrollingThread.requestFrame(frameToDraw);

                return scroll;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Clamps the x velocity into plus or minus MAX_FLING_PIXEL_VELOCITY; for example,
                // -4000 becomes -2500 and 1800 stays 1800.
                if( _overlay.swipeEnabled){
                    // apply min and max velocity settings
                    int speed;
                    if( velocityX > 0){
                        speed = (int)Math.min(MAX_FLING_PIXEL_VELOCITY, velocityX);
                    } else {
                        speed = (int)Math.max(-MAX_FLING_PIXEL_VELOCITY, velocityX);
                    }

                    // apply friction
                    _scroller.setFriction(FLING_FRICTION);

                    DpsLog.i(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence onFling velocityX[%s], velocityY[%s], MAX_PIXEL_VELOCITY[%s] fling(%s) _framePerPixel[%s]", _overlay.id, velocityX, velocityY,
                            MAX_FLING_PIXEL_VELOCITY, speed, _framePerPixel);

                    // start the fling!
                    _scroller.forceFinished(true);        // need to end any other flings if any are already going on
                    // The fling starts at the origin with unbounded limits, so getCurrX is the
                    // pixel offset since the fling began. The scrolling thread converts that
                    // offset to frames.
                    _scroller.fling(0,0,                  // start x,y
                            speed,(int)velocityY,      // velocity x,y
                            Integer.MIN_VALUE, Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MAX_VALUE,
                            1, 1);                      // over-scroll range x,y

                    // tell the thread that it can start doing its thing
                    _scrollingThread.requestFling();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Stops both playback threads; the prerendering thread recycles the ring as it exits. The
     * shown bitmap is recycled while its Options is kept, and an index of -1 makes the next
     * playback start at frame 0 and onDraw draw nothing.
     */
    public void resetToInitialState() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id,_currentDrawIndex);
        unloadBitmapBuffers();

        if(_currBitmap != null) {
            synchronized (_currBitmap) {
                if (isUsableBitmap(_currBitmap)) {
                    _currBitmap.inBitmap.recycle();
                    _currBitmap.inBitmap = null;
                }
            }
        }

        _currentDrawIndex = -1;
        invalidate();
    }

    /**
     * Loads the file and decodes the file into bitmap options. The bitmap options will be reused
     * between calls to this method.
     *
     * @param options Bitmap options
     * @param filePath File path to the image
     * @return Returns null if the file has failed to decode
     */
    private BitmapFactory.Options decodeFile(BitmapFactory.Options options, String filePath) {
        // On first use it creates mutable Options with the sequence's sample size, so later
        // decodes can reuse the bitmap through inBitmap.
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inSampleSize = _inSampleSize;
            options.inMutable = true;
        } else if (options.inBitmap != null) {
            // A bitmap is reused only at sample size 1. Otherwise the old one is recycled and
            // dropped, so each decode allocates a new one.
            if (options.inSampleSize != 1) {
                options.inBitmap.recycle();
                options.inBitmap = null;
            }
        }

        Bitmap deocodedBitmap = null;
        try {
            // Out of memory is reported to the memory manager; the bitmap stays null and is
            // treated as a failed decode.
            deocodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath,options);
        } catch (OutOfMemoryError e) {
            DpsLog.d(DpsLogCategory.MEMORY, "[P][%s] ImageSequence decodeFile(%s) Out of memory encountered, reporting to memory manager", _overlay.id,filePath);
            _memoryManager.onOutOfMemory(_overlay, _lifecycleDelegate.getLifecycleState());
        }

        if (deocodedBitmap == null) {
            // failed
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, filePath);
            // Returning null drops the Options, so the caller's slot becomes null and the next
            // decode into it starts fresh.
            options = null;
        } else {
            // inBitmap holds the decoded result and is also the reuse target for the next decode
            // with these Options.
            options.inBitmap = deocodedBitmap;
        }

        return options;
    }

    /**
     * Toggles playback: it stops if the drawing thread is alive, otherwise it restarts the loop
     * count and both threads. It returns true only when taps are enabled and the tap did not
     * merely stop a fling.
     */
    private boolean handleTap() {
        boolean result;

        if (!_wasFlingingWhenTapHappened
                && _overlay.tapEnabled) {
            // determine if we should start or stop playback
            if (_drawingThread != null&&_drawingThread.isAlive()) {
                stopDrawingThread();
                stopPrerenderingThread();
            } else {

                initLoop();

                // Resets the clock so the first frame waits one full interval from the tap.
                _previousDrawTimeStamp = new Date().getTime();

                // make sure there is no timeout.
                _lifecycleDelegate.manuallyStart();
                startPrerenderingThread();

                startDrawingThread();
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Stopping the prerendering thread is what frees the ring, because that thread recycles the
     * buffered bitmaps itself on exit.
     */
    private void unloadBitmapBuffers() {
        stopDrawingThread();
        stopPrerenderingThread();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // compareAndSet clears the flag, so a single deferred start is consumed by the first
        // attach.
        if(_drawOnAttach.compareAndSet(true, false))
            startDrawingThread();
    }

    /**
     * With no thread it starts one. A live thread that is not exiting is kept and nothing happens.
     * A live thread that is exiting is waited on, since its run notifies on this object as it
     * ends, and then a fresh thread is started. A dead thread is simply replaced.
     */
    void startPrerenderingThread() {
        if (_prerenderingThread == null) {
            _prerenderingThread = new ImageSequencePrerenderingThread();
            try {
                _prerenderingThread.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        } else {
            // Locks the thread object so the wait below can receive the notifyAll issued at the
            // end of its run.
            synchronized (_prerenderingThread) {
                if (_prerenderingThread.isAlive()) {
                    if(_prerenderingThread.isDone.get()) {
                        try {
                            _prerenderingThread.wait();
                        } catch (InterruptedException e) {
                        }
                    } else
                        return;
                }
            }
            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        }
    }

    void stopPrerenderingThread() {
        // requestExit calls notifyAll on _drawLock, which needs that monitor held, as it is here.
        synchronized (_drawLock) {
            if(_prerenderingThread != null && _prerenderingThread.isAlive())
                _prerenderingThread.requestExit();
        }
    }

    /**
     * Uses the same start, keep or wait-then-replace rules as startPrerenderingThread.
     */
    void startDrawingThread() {
        if(_drawingThread == null) {
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        } else {
            synchronized (_drawingThread) {
                if (_drawingThread.isAlive()) {
                    if(_drawingThread.isDone.get()) {
                        try {
                            _drawingThread.wait();
                        } catch (InterruptedException e) {
                        }
                    } else
                        return;
                }
            }
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        }
    }

    /**
     * Requests exit, then wakes the drawing thread from each wait it may be in: frames via
     * _drawLock, the UI handshake and the frame-interval sleep.
     */
    void stopDrawingThread() {
        synchronized (_drawLock) {
            if (_drawingThread != null && _drawingThread.isAlive()) {
                _drawingThread.requestExit();
            }
        }

        // wake up drawing thread if it's locked
        synchronized (_setImageBitmapLock) {
            _setImageBitmapLock.notifyAll();
        }

        // wake up drawing thread if it's locked
        synchronized (_sleepLock) {
            _sleepLock.notifyAll();
        }

        // we reset the boolean here to not delay ending the draw thread
        _hasUIDrawBitmap.set(true);
    }

    /**
     * Starts a thread only when none is referenced; the reference stays until stopScrollingThread
     * clears it.
     */
    void startScrollingThread() {
        if(_scrollingThread == null) {
            _scrollingThread = new ImageSequenceScrollingThread();
            _scrollingThread.start();
        }
    }

    /**
     * Clearing the reference makes the next touch down create a new scrolling thread.
     */
    void stopScrollingThread() {
        if(_scrollingThread != null && _scrollingThread.isAlive()){
            _scrollingThread.requestExit();
            _scrollingThread = null;
        }
    }

    /* Returns the optimal size of bitmap that could be created
     * for the current device
     */
    private static int getMaxBitmapSize() {
        // Rounds the larger screen dimension up to 1024, 2048 or 4096; for example, 1920x1080
        // gives 2048, and anything above 4096 is logged and capped at 4096.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        if (max <= 1024) {
            max = 1024;
        } else if (max > 1024 && max <= 2048) {
            max = 2048;
        } else if (max > 2048 && max <= 4096) {
            max = 4096;
        } else {
            DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", max);
            max = 4096;
        }

        DpsLog.v(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize = %d", max);
        return max;
    }

    /**
     * Returns 1 when both sides fit. Otherwise the larger side sets the factor, rounded up to a
     * power of two; for example, 5000x3000 with a limit of 2048 gives ceil(5000/2048) = 3, then
     * 2^ceil(log2 3) = 4.
     */
    private int getMinimumInSampleSize(Dimension dimensions, int maxSize) {
        if (dimensions.width <= maxSize && dimensions.height <= maxSize)
            return 1;

        int nearestFactor;
        if (dimensions.width > dimensions.height) {
            nearestFactor = (int) Math.ceil(((double) dimensions.width / (double) maxSize));
        } else {
            nearestFactor = (int) Math.ceil(((double) dimensions.height / (double) maxSize));
        }

        // round the factor up to the next power of two
        return (int) Math.pow(2, ((int) Math.ceil(Math.log(nearestFactor) / Math.log(2))));
    }

    /**
     * Options count as usable only when they hold a bitmap that has not been recycled.
     */
    private boolean isUsableBitmap(BitmapFactory.Options bmpOptions){
        // note we need to check the inBitmap
        return bmpOptions != null && bmpOptions.inBitmap != null && !bmpOptions.inBitmap.isRecycled();
    }

    /**
     * Returns -1 when nothing is shown.
     */
    public int getCurrentDrawnFrame(){
        return _currentDrawIndex;
    }

    public int getNumberOfFrames(){
        return _sequencePaths.length;
    }


    /**
     * Decodes frames ahead of the drawing thread into the shared ring, frees the ring when it
     * exits, and wakes anyone waiting in startPrerenderingThread.
     */
    class ImageSequencePrerenderingThread extends Thread {
        private final AtomicBoolean isDone = new AtomicBoolean(false);

        /**
         * Runs on the caller's thread, so the ring exists and the render index is set before run
         * starts.
         */
        ImageSequencePrerenderingThread () {
            if (_bitmapBuffer == null)
                _bitmapBuffer = new BitmapFactory.Options[_bufferSize];

            _currentRenderIndex = _currentDrawIndex;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence _prerenderingThread started", _overlay.id);
            // Each pass either decodes one frame into the next slot or waits on _drawLock until
            // the drawing thread frees a slot.
            while (!isDone.get()) {
                // Keeps at most _bufferSize - 1 decoded frames waiting (one with a single slot).
                // The other slot holds the Options the drawing thread swapped out of _currBitmap,
                // which becomes the next decode target.
                if (getNumberOfAliveBitmaps() < Math.max(_bufferSize - 1, 1)) {
                    synchronized (_bitmapBuffer) {
                        if (isDone.get())
                            break;

                        // Pre-increment with wrap; for example, with 5 frames, 4 goes to 0 and -1
                        // goes to 0.
                        _currentRenderIndex = ++_currentRenderIndex % _sequencePaths.length;

                        // Decodes into the slot's existing Options so its bitmap can be reused.
                        _bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex], _sequencePaths[_currentRenderIndex]);

                        // Checked again because a decode can take long enough for a stop request
                        // to arrive.
                        if (isDone.get()) {
                            break;
                        }

                        // The slot is now null and neither the count nor the slot index advances.
                        // The render index steps back, so the same frame is retried on the next
                        // pass; for example, with 5 frames, 0 goes back to 4 and the next
                        // increment gives 0 again.
                        if (_bitmapBuffer[_availableBufferIndex] == null) {
                            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) failed", _overlay.id, _sequencePaths[_currentRenderIndex]);

                            // step back so the failed frame is retried; adding the length keeps the modulo non-negative
                            _currentRenderIndex = (_currentRenderIndex - 1 + _sequencePaths.length) % _sequencePaths.length;
                        } else {

                            incrementAliveBitmaps();

                            // we finished adding bitmap to the buffer,
                            // increment and mod index of available buffer
                            _availableBufferIndex = ++_availableBufferIndex % _bufferSize;
                        }
                    }

                    // wake up drawing thread
                    synchronized (_drawLock) {
                        // Wakes the drawing thread if it is waiting for a frame.
                        _drawLock.notifyAll();
                    }
                } else {
                    // Buffer is full. We cannot pre-render until some renders are drawn.
                    // So lock this thread.
                    try {
                        synchronized (_drawLock) {
                            // Checked again under the lock so that a notify arriving between the
                            // first check and the wait is not missed.
                            if (!isDone.get() && getNumberOfAliveBitmaps() >= Math.max(_bufferSize - 1, 1)) {
                                // Wake up the drawing thread before going into wait
                                _drawLock.notifyAll();
                                _drawLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            // recycle the bitmaps and free up the resources
            if(_bitmapBuffer != null) {
                // Recycles every buffered bitmap and resets the count and both slot indices, so
                // the next prerendering thread starts from an empty ring; the array itself is
                // kept.
                synchronized (_bitmapBuffer) {
                    for (int i = 0; i < _bufferSize; i++) {
                        if (_bitmapBuffer[i] != null) {
                            if(isUsableBitmap(_bitmapBuffer[i]))
                                _bitmapBuffer[i].inBitmap.recycle();
                            _bitmapBuffer[i] = null;
                        }
                    }

                    resetNumberOfAliveBitmaps();
                    _currentBufferIndex = -1;
                    _availableBufferIndex = 0;
                }
            }

            // Wakes a caller of startPrerenderingThread that is waiting for this thread to finish.
            synchronized (_prerenderingThread) {
                _prerenderingThread.notifyAll();
            }

            // set the thread variable to null to mark the thread as close
            synchronized (_drawLock) {
                // Cleared only if the field still refers to this thread, not to a newer one.
                if (_prerenderingThread == this)
                    _prerenderingThread = null;
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay.id, _availableBufferIndex, _currentBufferIndex);
        }

        /**
         * Must be called with _drawLock held, because notifyAll needs that monitor.
         */
        public void requestExit() {
            isDone.set(true);
            _drawLock.notifyAll();
        }
    }

    /**
     * Each pass waits for a decoded frame, then for the frame interval, then up to three seconds
     * for onDraw to paint the previous frame. It then swaps the next buffered frame into
     * _currBitmap and posts an invalidate. It ends when the loop count reaches 0 or an exit is
     * requested, and then stops the prerendering thread.
     */
    class ImageSequenceDrawingThread extends Thread {
        private final AtomicBoolean isDone = new AtomicBoolean(false);
        private final long firstLoopTimeStamp = new Date().getTime();

        /**
         * Sets the clock to creation time, so the first frame also waits one interval.
         */
        ImageSequenceDrawingThread() {
            _previousDrawTimeStamp = firstLoopTimeStamp;
            _hasUIDrawBitmap.set(true);
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread started", _overlay.id);

            while (!isDone.get()) {
                // A count of 0 means the requested loops are finished, so the thread ends;
                // negative counts never reach 0 here.
                if(_remainingLoopCount != 0) {
                    while (!isDone.get() && getNumberOfAliveBitmaps() == 0) {
                        try {
                            synchronized (_drawLock) {
                                // Wakes the prerendering thread in case it is waiting for space
                                // before this thread waits; checked again under the lock to avoid
                                // a missed notify.
                                if (!isDone.get() && getNumberOfAliveBitmaps() == 0) {
                                    // Wake up the pre-rendering thread before going into wait()
                                    _drawLock.notifyAll();
                                    _drawLock.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (isDone.get())
                        break;

                    // waiting until time is elapsed based on frame rate...
                    long delayTime = (_previousDrawTimeStamp + _timeBetweenEachDraw) - (new Date()).getTime();
                    // For example, previous 1000 ms, interval 41 ms and now 1020 ms gives a 21 ms
                    // wait; a late frame does not wait. The UI thread refreshes the timestamp each
                    // time it invalidates.
                    if (delayTime > 0) {
                        synchronized (_sleepLock) {
                            try {
                                _sleepLock.wait(delayTime);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }

                    if (isDone.get())
                        break;

                    synchronized (_setImageBitmapLock) {
                        /*
                         * Waiting on a 3 second timeout in case something goes wrong and doesn't know that the UI
                         * thread is going to get backed up. If there is a timeout, the image is skipped, and resulting
                         * waits/render skipping will continue until we're back in sync.
                         *
                         * Using a single wait instead of a while loop because notify() may also be called
                         * to stop the thread, and the thread then needs to move on so that it
                         * can be destroyed.
                         */
                        if (!_hasUIDrawBitmap.get()) {
                            try {
                                _setImageBitmapLock.wait(3000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }

                    if (isDone.get())
                        break;

                    // Holding the ring's lock keeps the prerendering thread from decoding into a
                    // slot during the swap. Slots are taken in the same round-robin order they
                    // were filled.
                    synchronized (_bitmapBuffer) {
                        if (isDone.get())
                            break;

                        // switch the current buffer to the next index
                        _currentBufferIndex = ++_currentBufferIndex % _bufferSize;

                        // The buffered frame becomes the shown one and the previously shown
                        // Options goes into that slot, so the next decode reuses the old displayed
                        // bitmap. That is why the prerendering thread leaves one slot free.
                        if (_currBitmap != null) {
                            synchronized (_currBitmap) {
                                if (isDone.get())
                                    break;
                                BitmapFactory.Options temp = _currBitmap;
                                _currBitmap = _bitmapBuffer[_currentBufferIndex];
                                _bitmapBuffer[_currentBufferIndex] = temp;
                            }
                        } else {
                            // For the first frame, the bitmap is copied into new Options so the
                            // slot keeps its own bitmap for reuse.
                            _currBitmap = new BitmapFactory.Options();
                            synchronized (_currBitmap) {
                                _currBitmap.inSampleSize = _inSampleSize;
                                _currBitmap.inMutable = true;
                                _currBitmap.inBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                        }

                        // Advances the shown index, counts a loop end and releases one buffered
                        // frame, then marks the handover as not yet painted.
                        updateIndicesAndLoopCount();
                        _hasUIDrawBitmap.set(false);
                    }

                    // we finished removing the bitmap (making the buffer available for rendering), notify the rendering thread
                    synchronized (_drawLock) {
                        // Wakes the prerendering thread, since a slot has just freed up.
                        _drawLock.notifyAll();
                    }

                    // Invalidation must happen on the UI thread; onDraw then completes the
                    // handshake.
                    _threadUtils.runOnUiThread(invalidateViewRunnable);
                } else {
                    isDone.set(true);
                    break;
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);
            // Wakes a caller of startDrawingThread waiting on this thread, then clears the field
            // unconditionally.
            synchronized (_drawingThread) {
                _drawingThread.notifyAll();
                _drawingThread = null;
            }

            // Once drawing ends, for a finished loop or a stop request, prerendering is stopped
            // too, which frees the ring.
            stopPrerenderingThread();

        }

        private void updateIndicesAndLoopCount() {
            // For example, with 5 frames, 4 goes to 0, and if the loop end is 0, one loop is
            // counted.
            _currentDrawIndex = ++_currentDrawIndex % _sequencePaths.length;
            if(_currentDrawIndex == _loopEndIndex)
            {
                _remainingLoopCount--;
            }
            decrementAliveBitmaps();
        }

        /**
         * Must be called with _drawLock held, because notifyAll needs that monitor.
         */
        public void requestExit() {
            isDone.set(true);
            _drawLock.notifyAll();
        }
    }

    /**
     * Waits until requestFrame or requestFling raises the pending flag, then decodes the requested
     * frame or follows the fling. It decodes into its own Options and swaps them with _currBitmap,
     * so the previous frame's bitmap becomes the next decode target.
     */
    class ImageSequenceScrollingThread extends Thread {
        private final AtomicBoolean _isDone = new AtomicBoolean(false);
        /**
         * Raised by requestFrame and requestFling and consumed by run; also used as the monitor
         * for waits and wake-ups.
         */
        private final AtomicBoolean _isPendingDecode = new AtomicBoolean(false);
        /**
         * Chooses fling mode for the next pending wake-up; it is cleared when the scroller
         * finishes.
         */
        private final AtomicBoolean _isFling = new AtomicBoolean(false);
        /**
         * Last frame requested by a scroll; written on the UI thread and read by this thread.
         */
        private int _newFrameRequested = -1;

        // the var to end up decoding bitmaps into
        private BitmapFactory.Options _decodingBitmap;

        ImageSequenceScrollingThread() {
            // Mutable and sampled like every other decode target, so decodeFile can reuse its
            // bitmap.
            _decodingBitmap = new BitmapFactory.Options();
            _decodingBitmap.inSampleSize = _inSampleSize;
            _decodingBitmap.inMutable = true;
        }

        @Override
        public void run(){
            DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread started", _overlay.id);

            while(!_isDone.get()){
                // only do stuff when we get notified (waits for a frame to be requested)
                while(!_isPendingDecode.compareAndSet(true, false)) {
                    // The outer compareAndSet consumes the pending flag; the check under the
                    // monitor avoids missing a notify that arrives just before the wait.
                    synchronized (_isPendingDecode){
                        try {
                            if (!_isPendingDecode.get() && !_isDone.get())
                                _isPendingDecode.wait();
                        } catch (InterruptedException e) { }
                    }
                    if(_isDone.get()){
                        break;
                    }
                }

                try{
                    if(_isFling.get()){
                        fling();
                    } else {
                        decodeAndDraw(_newFrameRequested);
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }

            // On exit, only this thread's own decode target is recycled; _currBitmap stays for
            // onDraw.
            if (_decodingBitmap != null && isUsableBitmap(_decodingBitmap)) {
                _decodingBitmap.inBitmap.recycle();
                _decodingBitmap.inBitmap = null;
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread ended", _overlay.id);
        }

        // interrupts this thread with notification
        public void requestExit(){
            // Wakes the pending-flag wait so run can see the exit flag.
            _isDone.set(true);
            synchronized (_isPendingDecode) {
                _isPendingDecode.notifyAll();
            }
        }

        public void requestFrame(int frame){
            // Repeated scroll events that map to the same frame do not trigger another decode.
            if(frame != _newFrameRequested){
                _newFrameRequested = frame;
                synchronized (_isPendingDecode) {
                    _isPendingDecode.set(true);
                    _isPendingDecode.notifyAll();
                }
            }
        }
        /**
         * Both flags are set under the monitor, so the woken thread sees fling mode.
         */
        public void requestFling(){
            synchronized (_isPendingDecode) {
                _isFling.set(true);
                _isPendingDecode.set(true);
                _isPendingDecode.notifyAll();
            }
        }

        // keeps drawing frames until the fling animation ends
        private void fling() throws InterruptedException {
            // Anchors at the frame shown when the fling starts and keeps decoding until the
            // scroller reports it has finished.
            int frameToDraw;
            int frameIndexWhenFlingStarted = _currentDrawIndex;

            while (_scroller.computeScrollOffset()) {
                // calculate frame
                frameToDraw = frameIndexWhenFlingStarted + (int)(_framePerPixel * _scroller.getCurrX());

                // ensure frame to draw is valid
                if(_overlay.circularViewEnabled) {
                    // (x % n + n) % n, done in two steps
                    frameToDraw %= _sequencePaths.length;
                    if(frameToDraw < 0) {
                        frameToDraw += _sequencePaths.length;
                    }
                } else {
                    if(frameToDraw < 0) {
                        frameToDraw = 0;
                    } else if(frameToDraw > _sequencePaths.length -1){
                        frameToDraw = _sequencePaths.length -1;
                    }
                }

                // Frames equal to the one already shown are skipped inside decodeAndDraw, so a
                // slow fling does not decode the same frame twice.
                decodeAndDraw(frameToDraw);
            }

            _isFling.set(false);
        }

        private void decodeAndDraw(int newFrameToRequest) throws InterruptedException {
            // Nothing happens when the frame is already shown or the index is negative.
            if(newFrameToRequest == _currentDrawIndex || newFrameToRequest < 0){
                // don't decode if no new frame or pose was invalid
            } else {
                // decode the requested frame into the destination bitmap
                _decodingBitmap = decodeFile(_decodingBitmap, _sequencePaths[newFrameToRequest]);

                // A failed decode leaves _decodingBitmap null, so the next call creates fresh
                // Options.
                if(isUsableBitmap(_decodingBitmap)){
                    // With no frame shown yet, the bitmap is copied so this thread keeps its own
                    // decode target.
                    if(_currBitmap == null){
                        _currBitmap = new BitmapFactory.Options();
                        synchronized (_currBitmap){
                            // A stop request is turned into InterruptedException so that run
                            // leaves its loop.
                            if(_isDone.get())
                                throw new InterruptedException();

                            _currBitmap.inSampleSize = _inSampleSize;
                            _currBitmap.inMutable = true;
                            _currBitmap.inBitmap = _decodingBitmap.inBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    } else {
                        // Swaps the Options under the shown frame's monitor, the same one onDraw
                        // and the invalidate runnable lock on.
                        synchronized (_currBitmap){
                            if(_isDone.get())
                                throw new InterruptedException();

                            BitmapFactory.Options temp = _currBitmap;
                            _currBitmap = _decodingBitmap;
                            _decodingBitmap = temp;
                        }
                    }

                    _threadUtils.runOnUiThread(invalidateViewRunnable);

                    // Updated after the swap; the next fling, swipe or playback is anchored at
                    // this index.
                    _currentDrawIndex = newFrameToRequest;
                }
            }
        }
    }

    /**
     * Posted to the UI thread by the drawing and scrolling threads. It invalidates only when a
     * usable frame exists and restamps _previousDrawTimeStamp there, so the drawing thread
     * measures its next delay from that point.
     */
    private Runnable invalidateViewRunnable = new Runnable() {
        @Override
        public void run() {
            if(_currBitmap != null) {
                synchronized (_currBitmap) {
                    if (isUsableBitmap(_currBitmap)) {
                        invalidate();

                        // update clock
                        _timeDiffFromLastFrame = _previousDrawTimeStamp;
                        // The new timestamp is the base for the drawing thread's next frame delay.
                        _previousDrawTimeStamp = (new Date().getTime());
                        _timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
                    }
                }
            }
        }
    };

}
