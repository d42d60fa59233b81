/*
 * Drives a SwipeRefreshLayout's pull-to-refresh from an outside gesture pipeline instead of from
 * raw touch dispatch. The view's own intercept and touch handlers return false. The gesture
 * listener returned by getOnGestureListener turns gesture callbacks into synthetic DOWN, MOVE and
 * UP MotionEvents and feeds them to the base class's onInterceptTouchEvent until it claims the
 * stream, then to its onTouchEvent. Each gesture is locked to the axis of its first scroll, and
 * only vertical gestures are consumed. An OnDpsRefreshListener set through setOnRefreshListener is
 * told when the refresh UI is shown and hidden.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {
    /**
     * Adds show and hide callbacks to the standard refresh callback: refreshUiShown fires when the
     * base class starts intercepting the synthetic events, and refreshUiHidden fires when a
     * gesture ends without a running refresh or is taken over.
     */
    public interface OnDpsRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
        public void refreshUiShown();

        public void refreshUiHidden();
    }

    /**
     * Set only by setOnRefreshListener, and only when the listener implements
     * OnDpsRefreshListener; the gesture callbacks call it directly, so one must be set before
     * gestures arrive.
     */
    private OnDpsRefreshListener _listener;

    /**
     * When false, canScroll returns null for every delta, so this view consumes no scrolling.
     */
    private boolean _scrollEnabled = true;

    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * Reporting that the child can never scroll up means the base class never declines a pull
     * because of where its content is scrolled.
     */
    @Override
    public boolean canChildScrollUp() {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // touches reach the base class only through the gesture listener
        return false;
    }

    /**
     * Real touch events are ignored here too; the base class's onTouchEvent is reached only
     * through processMotionEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * State here lasts for one gesture: onDown resets the axis lock and onUp clears position and
     * interception.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Together with the next flag this locks the gesture's axis; both false means the axis has
        // not been chosen yet.
        private boolean inScrollVerticalState = false;

        private boolean inScrollHorizontalState = false;

        // The gesture's down time is reused for every synthetic event so the base class sees one
        // continuous stream; onUp sets it back to zero.
        private long _downTime = 0;

        // Rounded position of the last synthetic event; doScroll offsets from it to build the next
        // MOVE.
        private OnGestureListener.Vector2D _latestPosition = new OnGestureListener.Vector2D(0, 0);

        // True once the base class's onInterceptTouchEvent has accepted an event; later events go
        // to its onTouchEvent.
        private boolean _isIntercepted = false;

        // Copy of the delta canScroll last accepted, compared in doScroll with the delta actually
        // delivered.
        private OnGestureListener.Vector2D _suggestedDelta = null;

        // True when no synthetic DOWN is open; it stops onUp from sending a second UP and makes
        // doScroll open a new DOWN after an interruption.
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            _upSent = false;

            _downTime = e.getDownTime();
            // The synthetic DOWN keeps the original down time and coordinates but uses the current
            // uptime as its event time.
            processMotionEvent(MotionEvent.obtain(_downTime,
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(),
                0));

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // consume the tap
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // Send UP only if doScroll has not already closed the synthetic stream.
            if (!_upSent) {
                _upSent = true;
                processMotionEvent(MotionEvent.obtain(_downTime,
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(),
                    0));
            }

            // Hide the refresh UI unless the pull actually started a refresh.
            if (!DpsSwipeRefreshView.this.isRefreshing()) {
                DpsSwipeRefreshView.this._listener.refreshUiHidden();
            }

            // Reset so the next gesture starts from the origin and must be intercepted again.
            _downTime = 0;
            _latestPosition.set(0, 0);
            _isIntercepted = false;
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
            OnGestureListener.ScrollDescriptor sd = null;

            // Example: a first delta of (5, -20) has |x| 5 <= |y| 20, so the gesture locks
            // vertical and every later delta, horizontal part included, is reported fully
            // consumed; a first delta of (20, 5) locks horizontal and every later call returns
            // null. Ties go to vertical.
            if (_scrollEnabled) {
                // lock the gesture to the dominant direction of its first scroll
                if (!inScrollHorizontalState && !inScrollVerticalState) {
                    if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                        inScrollHorizontalState = true;
                    } else {
                        inScrollVerticalState = true;
                    }
                }

                // consume only vertical scrolling
                if (!inScrollHorizontalState) {
                    sd = new OnGestureListener.ScrollDescriptor();
                    sd.delta.x = scrollDelta.x;
                    sd.delta.y = scrollDelta.y;

                    sd.consumed.x = scrollDelta.x;
                    sd.consumed.y = scrollDelta.y;

                    // Copied so that doScroll can compare the delta it receives with the one
                    // accepted here.
                    _suggestedDelta = new Vector2D(sd.delta);
                }
            }

            return sd;
        }

        @Override
        public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
            // for SwipeRefreshLayout just scroll the full delta
            return scrollDelta;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta,
            OnGestureListener.Vector2D scroll, ScrollDescriptor descriptor) {
            boolean isBeingIntercepted = false;

            // A delta that differs from the one canScroll accepted is treated as the scroll being
            // taken elsewhere, and the synthetic stream is closed with UP.
            if (!_suggestedDelta.equals(delta)) {
                isBeingIntercepted = true;
            }

            long time = SystemClock.uptimeMillis();
            // Deltas are subtracted from the last position: from (0, 0), a delta of (0, -30) gives
            // a MOVE at (0, 30).
            float x = _latestPosition.x - delta.x;
            float y = _latestPosition.y - delta.y;

            if (isBeingIntercepted) {
                processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_UP,
                    x, y, 0));
                DpsSwipeRefreshView.this._listener.refreshUiHidden();
                // Setting _upSent stops onUp from sending a second UP, and clearing _isIntercepted
                // makes the next DOWN go through interception again.
                _upSent = true;
                _isIntercepted = false;
            } else {
                // After an interruption, reopen the stream with a DOWN at the last position before
                // sending the MOVE.
                if (_upSent) {
                    _upSent = false;
                    processMotionEvent(MotionEvent.obtain(_downTime, time,
                        MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
                }
                processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_MOVE,
                    x, y, 0));
            }

            // for SwipeRefreshLayout just return scroll amount as received
            return scroll;
        }

        // Every synthetic event passes through here: its position is recorded and the event is
        // then recycled, so callers must not touch it afterwards. Before interception, each event
        // is offered to the base class's onInterceptTouchEvent; the first true answer shows the
        // refresh UI, and later events go to onTouchEvent.
        private void processMotionEvent(MotionEvent e) {
            _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));

            if (_isIntercepted) {
                DpsSwipeRefreshView.super.onTouchEvent(e);
            } else if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                _isIntercepted = true;
                DpsSwipeRefreshView.this._listener.refreshUiShown();
            }
            e.recycle();
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        // The base class gets any listener. Only an OnDpsRefreshListener also receives show and
        // hide calls, and a plain listener leaves any earlier OnDpsRefreshListener in place.
        super.setOnRefreshListener(listener);
        if ((listener instanceof OnDpsRefreshListener)) {
            this._listener = ((OnDpsRefreshListener) listener);
        }
    }

    public void setScrollEnabled(boolean value) {
        _scrollEnabled = value;
    }
}
