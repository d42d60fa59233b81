package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

/**
 * Root of a collection fragment: lays the entity views of a collection side by side, one page per
 * viewable index, and pages between them with horizontal scrolls and flings. The page in view is
 * the focus index; a page change made by the user is reported to the listener.
 */
public class CollectionView extends ViewGroup implements HasOnGestureListener {

	/**
	 * Told when the user settles on another page.
	 */
	public interface Listener {
		void onFocusIndexChanged(int newFocusIndex);
	}

	private static final int SNAP_DURATION_MS = 300;
	/** Fraction of a page a drag must pass to move to the next page on release. */
	private static final float PAGE_CHANGE_THRESHOLD = 0.5f;

	private final Scroller _scroller;
	private Listener _listener = null;
	private int _pageCount = 0;
	private int _focusIndex = 0;
	private boolean _horizontalNavigationEnabled = true;

	public CollectionView(Context context) {
		this(context, null);
	}

	public CollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new Scroller(context);
	}

	/**
	 * Per-child layout params: the viewable index the child is shown at.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int index;

		public LayoutParams(int index) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.index = index;
		}
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	public void setPageCount(int pageCount) {
		_pageCount = Math.max(0, pageCount);
		requestLayout();
	}

	public int getPageCount() {
		return _pageCount;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public void setHorizontalNavigationEnabled(boolean enabled) {
		_horizontalNavigationEnabled = enabled;
	}

	/**
	 * Adds the view as the page for the given viewable index, or moves it there.
	 */
	public void setPage(View view, int index) {
		if (view.getParent() == this) {
			((LayoutParams) view.getLayoutParams()).index = index;
			requestLayout();
		} else {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			addView(view, new LayoutParams(index));
		}
	}

	public void removePage(View view) {
		if (view != null && view.getParent() == this) {
			removeView(view);
		}
	}

	/**
	 * Shows the page of the given index, scrolling to it when animate is set. The listener is not
	 * told, since the caller already knows.
	 */
	public void setFocusIndex(int index, boolean animate) {
		_focusIndex = index;
		int targetX = index * getWidth();
		if (!_scroller.isFinished()) {
			_scroller.abortAnimation();
		}
		if (animate && getWidth() > 0) {
			_scroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0, SNAP_DURATION_MS);
			postInvalidateOnAnimation();
		} else {
			scrollTo(targetX, 0);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int left = ((LayoutParams) child.getLayoutParams()).index * width;
				child.layout(left, 0, left + width, height);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keep the focus page in view when the width changes.
		if (_scroller.isFinished()) {
			scrollTo(_focusIndex * w, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (_scroller.computeScrollOffset()) {
			scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	private int maxScrollX() {
		return Math.max(0, (_pageCount - 1) * getWidth());
	}

	/**
	 * Settles on a page after a drag or fling and reports a change of page.
	 */
	private void snapToPage(int index) {
		index = Math.max(0, Math.min(index, _pageCount - 1));
		boolean changed = index != _focusIndex;
		setFocusIndex(index, true);
		if (changed) {
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionView(%x) focus index -> %d", hashCode(), index);
			if (_listener != null) {
				_listener.onFocusIndexChanged(index);
			}
		}
	}

	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		private boolean _scrolled = false;
		private boolean _flung = false;

		@Override
		public boolean onDown(MotionEvent e) {
			_scrolled = false;
			_flung = false;
			if (!_scroller.isFinished()) {
				_scroller.abortAnimation();
			}
			return true;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta) {
			if (!_horizontalNavigationEnabled || _pageCount < 2 || getWidth() == 0 || delta.x == 0) {
				return null;
			}
			int target = Math.max(0, Math.min(maxScrollX(), getScrollX() + delta.x));
			int consumedX = target - getScrollX();
			if (consumedX == 0) {
				return null;
			}
			ScrollDescriptor descriptor = new ScrollDescriptor();
			descriptor.consumed.x = consumedX;
			descriptor.delta.x = delta.x;
			descriptor.delta.y = delta.y;
			return descriptor;
		}

		@Override
		public Vector2D doScroll(Vector2D source, Vector2D delta, ScrollDescriptor lastUsed) {
			_scrolled = true;
			scrollBy(source.x, 0);
			return new Vector2D(source.x, 0);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!_scrolled || Math.abs(velocityX) < Math.abs(velocityY)) {
				return false;
			}
			_flung = true;
			// A fling to the left (negative velocity) moves on to the next page.
			snapToPage(velocityX < 0 ? _focusIndex + 1 : _focusIndex - 1);
			return true;
		}

		@Override
		public boolean onUp(MotionEvent ev) {
			if (_scrolled && !_flung && getWidth() > 0) {
				float pageOffset = getScrollX() / (float) getWidth() - _focusIndex;
				int index = _focusIndex;
				if (pageOffset > PAGE_CHANGE_THRESHOLD) {
					index++;
				} else if (pageOffset < -PAGE_CHANGE_THRESHOLD) {
					index--;
				}
				snapToPage(index);
			}
			_scrolled = false;
			return false;
		}

		@Override
		public void onCancel() {
			if (_scrolled) {
				snapToPage(_focusIndex);
			}
			_scrolled = false;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}
}
