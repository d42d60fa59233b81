/*
 * An image button that, when clicked, tells the MemoryManager that lifecycle windows are
 * invalidated and then notifies every listener added through addOnClickListener, in the order they
 * were added. Clicks come either from the standard touch path or from the gesture pipeline, whose
 * single-tap callback calls performClick. setCustomGesturesEnabled picks between them, because
 * onTouchEvent ignores raw touches while custom gestures are on.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {
    @Inject
    MemoryManager _memoryManager;

    private boolean _customGesturesEnabled = true;

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs in the constructor, so _memoryManager is set before any click can reach
        // the handler.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // This handler fills the view's only OnClickListener slot; add further listeners through
        // addOnClickListener, because calling setOnClickListener would replace this handler.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
                
                for (OnClickListener listener : _clickListeners) {
                    listener.onClick(v);
                }
            }
        });
    }
    
    private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();
    
    public void addOnClickListener(OnClickListener listener) {
        // Duplicates are kept, so a listener added twice runs twice per click.
        _clickListeners.add(listener);
    }
    
    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
