package com.albevio.dexter.android.walsworth.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector extends GestureDetector {

	// Internal
	private boolean _dpsHandlingPointer = false;
	private boolean _isScaling = false;
	/**
	 * Weak keys let views that are garbage collected drop out without a remove call.
	 */
	private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
	private DpsGestureListener _gestureListener;
	private DpsScaleGestureDetector _scaleGestureDetector;
	// Shared so that a pending reset can be removed again on the next touch down.
	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	private Runnable _resetIsScaling = new Runnable() {
		@Override
		public void run() {
			_isScaling = false;
		}
	};

	
	@Inject
	public DpsGestureDetector(Context context, DpsGestureListener listener) {
		super(context, listener);
		if(listener == null) throw new IllegalArgumentException("Listener must not be null.");
		setIsLongpressEnabled(false);
		_gestureListener = listener;
		_scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		
		_scaleGestureDetector.onTouchEvent(event);
		// During a two-finger pinch the base detector never sees the event, so taps and flings are
		// not reported mid-scale.
		if(_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
			_isScaling = true;
			consumed = true;
		} else {
			consumed |= super.onTouchEvent(event);
		}
		
	    int action = event.getActionMasked();
	    Handler uiHandler = _uiHandler;
	    if(action == MotionEvent.ACTION_DOWN) {
		    _dpsHandlingPointer = true;
		    _isScaling = false;
		    // Drops a reset posted by an earlier ACTION_UP so that it cannot clear _isScaling
		    // partway through a new pinch that starts within 100 ms.
		    uiHandler.removeCallbacks(_resetIsScaling);
	    } else if (action == MotionEvent.ACTION_UP) {
	    	// Any consumption by onUp is OR-ed in, so a handled up is reported even if the
	    	// detectors ignored it.
	    	consumed |= _gestureListener.onUp(event);
	    	_dpsHandlingPointer = false;
	    	// Reset the scaling flag a little after the touch goes up.
	    	uiHandler.postDelayed(_resetIsScaling, 100);
	    } else if (action == MotionEvent.ACTION_CANCEL) {
		    _dpsHandlingPointer = false;
	    }

	    return consumed;
	}
	
	/**
	 * Returns true while DPS is handling the current touch sequence. It is set when a touch
	 * 	goes down and cleared when the touch goes up or is cancelled.
	 * 
	 * @return : True if DPS is handling the pointer, false otherwise
	 */
	public boolean isDpsHandlingPointer() {
		return _dpsHandlingPointer;
	}

	public void setDpsHandlingPointer(boolean newValue) {
		_dpsHandlingPointer = newValue;
	}
	
	public boolean isScaling() {
		return _isScaling;
	}
	
	public void addViewInMotion(View view) {
		synchronized (_viewsInMotion) {
			_viewsInMotion.add(view);
		}
	}
	
	public void removeViewInMotion(View view) {
		synchronized (_viewsInMotion) {
			_viewsInMotion.remove(view);
		}
	}
	
	public void reset() {
		_viewsInMotion.clear();
		_gestureListener.reset();
	}
}
