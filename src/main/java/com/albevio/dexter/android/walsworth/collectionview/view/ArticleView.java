/*
 * Passes gesture callbacks on to the one ScrollView2D child that the view tracks. addView,
 * removeView and removeAllViews keep `_scrollView` and a count of ScrollView2D children up to
 * date. onDown decides, per gesture, whether the scroll view takes part and records this in
 * `_scrollViewReceivedOnDown`. onUp, canScroll, onFling, allowScroll, doScroll and onCancel
 * forward only when that flag is set and the reference is non-null. onUp then clears the flag.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener {

    /**
     * Number of ScrollView2D children added minus those removed; only the one that brings the
     * count to 1 is kept as `_scrollView`.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView = null;

    // This flag signals that the scroll view received the onDown gesture
    private boolean _scrollViewReceivedOnDown = false;

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (child instanceof ScrollView2D) {
            // For example, the first scroll view added makes the count 1 and is stored; a second
            // makes it 2, is only logged, and the first stays as the target.
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D) child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        // Resets both fields together so the next ScrollView2D added becomes the target again.
        _scrollView = null;
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        if (view instanceof ScrollView2D) {
            // The reference is cleared for any removed ScrollView2D, even if the count shows
            // others are still attached.
            _scrollView = null;
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        boolean result = false;
        if (_scrollViewReceivedOnDown) {
            // Cleared here so a later callback does not forward unless a new onDown sets the flag
            // again.
            _scrollViewReceivedOnDown = false;

            if (_scrollView != null) {
                result = _scrollView.onUp(ev);
            }
        }

        return result;
    }

    public ArticleView(Activity hostActivity) {
        super(hostActivity);
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
         // Returns null, meaning no scroll descriptor, when this gesture is not routed to the
         // scroll view.
         return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.canScroll(scrollDelta) : null;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.onFling(e1, e2, velocityX, velocityY) : false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (_scrollView != null) {
            if (UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
                // The flag is set only when UiUtils.childViewHitTest returns false for the raw
                // touch point; only then does the scroll view receive onDown.
                _scrollViewReceivedOnDown = false;
            } else {
                _scrollViewReceivedOnDown = true;
                _scrollView.onDown(e);
            }
        } else {
            _scrollViewReceivedOnDown = false;
        }

        // Returns true whether or not the scroll view takes part.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta) {
        // When not forwarding, the delta comes back unchanged rather than null.
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.allowScroll(scrollDelta) : scrollDelta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.doScroll(delta, scroll, descriptor) : null;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Not implemented
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Not implemented
    }

    @Override
    public void onCancel() {
        // The flag is not cleared on cancel; the next onDown overwrites it.
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
