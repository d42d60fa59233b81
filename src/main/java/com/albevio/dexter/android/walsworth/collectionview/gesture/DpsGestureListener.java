package com.albevio.dexter.android.walsworth.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central gesture, double-tap and scale listener of the collection activity. On each touch
 * down it hit-tests the view tree under the root, from the top-most child down, and collects the
 * listeners of the views under the finger that implement HasOnGestureListener,
 * HasOnDoubleTapListener or HasOnScaleGestureListener, innermost first. Taps, flings and double
 * taps go to the innermost listener that takes them. A scroll is offered to each listener in turn,
 * innermost first; what one consumes is taken off what the next is offered. The external listener
 * (the HUD) sees every down, and single taps that no view took.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private WeakReference<View> _root = new WeakReference<View>(null);
	private OnGestureListener _externalListener = null;

	// Listeners found under the current gesture, innermost first
	private final List<OnGestureListener> _gestureListeners = new ArrayList<OnGestureListener>();
	private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
	private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();

	// Listeners that took the down of the current gesture
	private final List<OnGestureListener> _activeListeners = new ArrayList<OnGestureListener>();
	private ScaleGestureDetector.OnScaleGestureListener _activeScaleListener = null;
	private boolean _tapHandled = false;
	// Fractions of a pixel carried over between scroll events
	private float _scrollRemainderX = 0f;
	private float _scrollRemainderY = 0f;

	@Inject
	public DpsGestureListener() {
	}

	public void setRoot(View root) {
		_root = new WeakReference<View>(root);
	}

	public void setExternalOnGestureListener(OnGestureListener listener) {
		_externalListener = listener;
	}

	/**
	 * Forgets the listeners of the current gesture; a gesture in progress gets onCancel first.
	 */
	public void reset() {
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_activeListeners)) {
			listener.onCancel();
		}
		clearGesture();
	}

	private void clearGesture() {
		_gestureListeners.clear();
		_doubleTapListeners.clear();
		_scaleListeners.clear();
		_activeListeners.clear();
		_activeScaleListener = null;
		_tapHandled = false;
		_scrollRemainderX = 0f;
		_scrollRemainderY = 0f;
	}

	/**
	 * Collects the listeners of the views under the given screen point, innermost first.
	 */
	void hitTest(float rawX, float rawY) {
		clearGesture();
		View root = _root.get();
		if (root == null) {
			return;
		}
		List<View> path = new ArrayList<View>();
		View view = root;
		while (view != null) {
			path.add(view);
			View next = null;
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				// Children drawn last are on top, so they are tested first.
				for (int i = group.getChildCount() - 1; i >= 0; i--) {
					View child = group.getChildAt(i);
					if (UiUtils.childViewVisibilityTest(child) && UiUtils.childViewHitTest(child, rawX, rawY)) {
						next = child;
						break;
					}
				}
			}
			view = next;
		}

		for (int i = path.size() - 1; i >= 0; i--) {
			View v = path.get(i);
			if (v instanceof HasOnGestureListener) {
				OnGestureListener listener = ((HasOnGestureListener) v).getOnGestureListener();
				if (listener != null && !_gestureListeners.contains(listener)) {
					_gestureListeners.add(listener);
				}
			}
			if (v instanceof HasOnDoubleTapListener) {
				GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) v).getOnDoubleTapListener();
				if (listener != null && !_doubleTapListeners.contains(listener)) {
					_doubleTapListeners.add(listener);
				}
			}
			if (v instanceof HasOnScaleGestureListener) {
				ScaleGestureDetector.OnScaleGestureListener listener = ((HasOnScaleGestureListener) v).getOnScaleGestureListener();
				if (listener != null && !_scaleListeners.contains(listener)) {
					_scaleListeners.add(listener);
				}
			}
		}
		DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "DpsGestureListener hit test: %d gesture, %d double tap, %d scale listeners",
				_gestureListeners.size(), _doubleTapListeners.size(), _scaleListeners.size());
	}

	// GestureDetector.OnGestureListener
	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onDown(MotionEvent e) {
		hitTest(e.getRawX(), e.getRawY());

		boolean consumed = false;
		for (OnGestureListener listener : _gestureListeners) {
			if (listener.onDown(e)) {
				_activeListeners.add(listener);
				consumed = true;
			}
		}
		if (_externalListener != null) {
			consumed |= _externalListener.onDown(e);
		}
		// Claim the down so the detector goes on to report taps and scrolls.
		return consumed || !_gestureListeners.isEmpty() || _externalListener != null;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		for (OnGestureListener listener : _activeListeners) {
			listener.onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for (OnGestureListener listener : _activeListeners) {
			if (listener.onSingleTapUp(e)) {
				_tapHandled = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float totalX = distanceX + _scrollRemainderX;
		float totalY = distanceY + _scrollRemainderY;
		int dx = (int) totalX;
		int dy = (int) totalY;
		_scrollRemainderX = totalX - dx;
		_scrollRemainderY = totalY - dy;

		OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(dx, dy);
		boolean consumed = false;
		for (OnGestureListener listener : _activeListeners) {
			if (remaining.x == 0 && remaining.y == 0) {
				break;
			}
			OnGestureListener.Vector2D allowed = listener.allowScroll(remaining);
			if (allowed == null) {
				continue;
			}
			OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(allowed);
			if (descriptor != null && descriptor.consumed != null) {
				listener.doScroll(new OnGestureListener.Vector2D(descriptor.consumed), allowed, descriptor);
				remaining = new OnGestureListener.Vector2D(remaining.x - descriptor.consumed.x, remaining.y - descriptor.consumed.y);
				consumed = true;
			}
		}
		return consumed;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		for (OnGestureListener listener : _activeListeners) {
			listener.onLongPress(e);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		for (OnGestureListener listener : _activeListeners) {
			if (listener.onFling(e1, e2, velocityX, velocityY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by DpsGestureDetector when the touch goes up. Every listener that took the down sees
	 * it.
	 */
	public boolean onUp(MotionEvent e) {
		boolean consumed = false;
		for (OnGestureListener listener : _activeListeners) {
			consumed |= listener.onUp(e);
		}
		if (_externalListener != null) {
			consumed |= _externalListener.onUp(e);
		}
		return consumed;
	}

	// GestureDetector.OnDoubleTapListener
	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
			if (listener.onSingleTapConfirmed(e)) {
				return true;
			}
		}
		if (!_tapHandled && _externalListener instanceof GestureDetector.OnDoubleTapListener) {
			return ((GestureDetector.OnDoubleTapListener) _externalListener).onSingleTapConfirmed(e);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
			if (listener.onDoubleTap(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
			if (listener.onDoubleTapEvent(e)) {
				return true;
			}
		}
		return false;
	}

	// ScaleGestureDetector.OnScaleGestureListener
	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		_activeScaleListener = null;
		for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleListeners) {
			if (listener.onScaleBegin(detector)) {
				_activeScaleListener = listener;
				// Views that were scrolling give the gesture up to the scale.
				for (OnGestureListener gestureListener : _activeListeners) {
					gestureListener.onCancel();
				}
				_activeListeners.clear();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return _activeScaleListener != null && _activeScaleListener.onScale(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (_activeScaleListener != null) {
			_activeScaleListener.onScaleEnd(detector);
			_activeScaleListener = null;
		}
	}
}
