package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;

/**
 * Simple custom subclass of RecyclerView which provides an OnGestureListener.
 * This allows the view to handle vertical scroll gestures.
 * <p>
 * Currently only supports vertical scrolling.
 * </p>
 */
public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    public DpsRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    protected boolean canScrollVertically() {
        // True whenever range differs from extent. For example, range 2000 and extent 800 gives
        // true; equal values mean the content fits.
        return (computeVerticalScrollRange() != computeVerticalScrollExtent());
    }

    /**
     * Called when a vertical scroll gesture ends. Implementation can check the scroll position of the view.
     */
    protected void trackScroll() {
        //do nothing - subclass can report scroll positions
    }

    private boolean _customGesturesEnabled = true;

    /**
     * @param enable if true touch events are left to the custom gesture listener
     */
    public void setCustomGesturesEnabled(final boolean enable) {
        _customGesturesEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While custom gestures are enabled, RecyclerView's own touch handling is bypassed and
        // false is returned. Scrolling then comes only through _gestureListener.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    //GestureListener implementation

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        // Per-gesture state, reset in onDown.
        private boolean inScrollVerticalState;
        private boolean inScrollHorizontalState;
        private int verticalHandoffDistance;
        private boolean hasHandedOffScroll;
        private boolean handoffUp;

        @Override
        public boolean onDown(final MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent start, final MotionEvent finish, final float speedX, final float speedY) {
            // Negated because a downward finger velocity must move the content toward its top.
            return (canScrollVertically() && !inScrollHorizontalState) ? fling(0, (int) -speedY) : false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (inScrollVerticalState) {
                trackScroll();
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {

            // Direction is locked on the first canScroll of a gesture. A larger |x| means
            // horizontal, and a tie counts as vertical.
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }

            ScrollDescriptor result = null;

            // Once handed off, this returns null until allowScroll sees the movement reverse.
            if (!hasHandedOffScroll) {
                result = new ScrollDescriptor();

                if (!hasHandedOffScroll) {
                    //consume vertical scroll (up i.e scroll delta of -ve y) first
                    if (inScrollHorizontalState) {
                        //horizontal gesture: pass the vertical delta through
                        result.delta.y = scrollDelta.y;
                    } else {
                        int currentVerticalOffset = computeVerticalScrollOffset();
                        int maxVerticalScroll = computeVerticalScrollRange() - computeVerticalScrollExtent();
                        result.delta.x = scrollDelta.x;
                        if (scrollDelta.y > 0) { //down (vertical scroll offset increasing)
                            // Clamped to the distance left. For example, range 1000, extent 100,
                            // offset 800 and delta 150 gives 100, and the mismatch starts a handoff.
                            result.delta.y = Math.min(scrollDelta.y, (maxVerticalScroll - currentVerticalOffset));
                        } else { //up
                            // Clamped to -offset. For example, offset 30 and delta -50 gives -30.
                            result.delta.y = Math.max(scrollDelta.y, (currentVerticalOffset * -1));
                        }
                    }

                    //very basic logic to hand off the next scroll event if this scroll partially consumes
                    if (result.delta.y != scrollDelta.y) {
                        hasHandedOffScroll = true;
                        // True when the clamped scroll was upward (y of 0 or less).
                        handoffUp = scrollDelta.y > 0 ? false : true;
                    }

                    // consumed and delta are the same Vector2D object.
                    result.consumed = result.delta;
                }

                // Nothing consumed yields null instead of an empty descriptor.
                if (result.consumed.equals(0, 0)) {
                    result = null;
                }
            }

            return result;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {

            Vector2D result = scrollDelta;

            if (hasHandedOffScroll) {
                verticalHandoffDistance += scrollDelta.y;
                // Ends the handoff once the summed y crosses zero against its direction. For
                // example, with handoffUp, a sum of -20 plus a delta of +30 gives 10, and y passes
                // through as 30-10=20.
                if (handoffUp && verticalHandoffDistance > 0 || !handoffUp && verticalHandoffDistance < 0) {
                    hasHandedOffScroll = false;
                    result = new Vector2D(scrollDelta.x, scrollDelta.y - verticalHandoffDistance);
                    verticalHandoffDistance = 0;
                }
            }

            return result;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descr) {

            if (inScrollVerticalState) {
                // Only vertical gestures scroll, and only along y. The full delta is returned
                // either way.
                scrollBy(0, delta.y);
            }

            return delta;
        };
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
};
