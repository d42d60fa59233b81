package com.albevio.dexter.android.walsworth.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnScaleGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Two-dimensional scroll view for fixed-layout content. The content is measured in unscaled
 * content units: a grid of chunks (pages) of a given size. Children of the content view are
 * placed with margins in content units and laid out at the current scale, and every child that
 * is {@link IScalableContent} is told about scale and viewport changes.
 * <p>
 * Scroll positions given to {@link #scrollToScaledPosition} and reported to
 * {@link ScrollListener}s are in content units; they are multiplied by the current scale to
 * give the pixel offset of the view.
 * </p>
 * Gestures come from the central gesture detector through {@link OnGestureListener}, the double
 * tap listener and the scale listener.
 */
public class ScrollView2D extends FrameLayout implements OnGestureListener, HasOnGestureListener, HasOnDoubleTapListener,
		HasOnScaleGestureListener, IScalableContent
{
	/**
	 * Paging behaviour at the end of a gesture.
	 */
	public enum SnappingType
	{
		NONE,
		HORIZONTAL_ONLY,
		VERTICAL_ONLY,
		BOTH;

		boolean snapsHorizontally() { return this == HORIZONTAL_ONLY || this == BOTH; }

		boolean snapsVertically() { return this == VERTICAL_ONLY || this == BOTH; }
	}

	/**
	 * Regions of the viewport whose chunk index can be asked for.
	 */
	public enum ViewportRegion
	{
		LEFT,
		RIGHT,
		TOP,
		BOTTOM,
		/** The chunk under the horizontal centre of the viewport. */
		INNER_HORIZONTAL,
		/** The chunk under the vertical centre of the viewport. */
		INNER_VERTICAL
	}

	/**
	 * What happens when a drag goes past the end of the content.
	 */
	public enum OverscrollType
	{
		/** The content stops at its edges. */
		NONE,
		/** The content follows the finger past its edge, with resistance, and springs back. */
		ELASTIC
	}

	/**
	 * Direction of a finished scroll, per axis.
	 */
	public enum Direction
	{
		NONE,
		LEFT,
		RIGHT,
		UP,
		DOWN
	}

	/**
	 * Listener for scroll changes.
	 */
	public interface ScrollListener
	{
		/**
		 * @param scrollView the scroll view
		 * @param x new horizontal position, in content units
		 * @param y new vertical position, in content units
		 * @param oldx previous horizontal position
		 * @param oldy previous vertical position
		 */
		void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

		/**
		 * Called once a gesture, with its fling or snap, has come to rest.
		 *
		 * @param x the horizontal direction the content moved in
		 * @param y the vertical direction the content moved in
		 */
		void onScrollEnd(Direction x, Direction y);
	}

	/**
	 * Taps that a user of the scroll view can take before the scroll view handles them.
	 * Returning true consumes the tap.
	 */
	public interface ScrollView2DGestureListener
	{
		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);
	}

	/** Largest zoom, relative to the anchor scale, that pinch and double tap allow by default. */
	static final float DEFAULT_MAX_ZOOM = 3.0f;
	/** Zoom, relative to the anchor scale, that a double tap goes to. */
	static final float DOUBLE_TAP_ZOOM = 2.0f;
	/** Share of an overscroll drag that moves the content. */
	private static final float OVERSCROLL_RESISTANCE = 0.5f;
	/** Duration of snapping animations, in ms. */
	private static final int SNAP_DURATION = 300;
	/** Minimum fling velocity, in pixels per second, that moves to the next page. */
	private static final float SNAP_FLING_VELOCITY = 300f;

	// Injected: package visible for ScrollView2D$$InjectAdapter.
	@Inject ThreadUtils _threadUtils;
	@Inject DpsGestureDetector _gestureDetector;
	@Inject ScrollerFactory _scrollerFactory;

	private final ContentView _contentView;
	private final OverScroller _scroller;
	private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	private ScrollView2DGestureListener _externalGestureListener = null;

	// Content geometry, in content units
	private SnappingType _snappingType = SnappingType.NONE;
	private int _chunkWidth = 0;
	private int _chunkHeight = 0;
	private float _horizontalChunkCount = 0;
	private float _verticalChunkCount = 0;

	// Scaling
	private float _anchorScale = 1.0f;
	private float _scale = 1.0f;
	private float _minScale = 1.0f;
	private float _maxScale = DEFAULT_MAX_ZOOM;
	private float _defaultScale = 1.0f;

	// Behaviour flags
	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;
	private boolean _scrollingEnabled = true;
	private boolean _horizontalNavigationEnabled = true;
	private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
	private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;

	// Gesture state
	private int _gestureStartScrollX = 0;
	private int _gestureStartScrollY = 0;
	private boolean _inGesture = false;
	private boolean _animationStartedInGesture = false;
	private boolean _scrollEndPending = false;
	private boolean _isScaling = false;
	private final int[] _screenLocation = new int[2];

	public ScrollView2D(Context context)
	{
		this(context, null);
	}

	public ScrollView2D(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The injected fields are used below, so injection must come first.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_scroller = _scrollerFactory.createOverScroller(context);
		_contentView = new ContentView(context);
		super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setClipChildren(true);
		setWillNotDraw(false);
	}

	// ---------------------------------------------------------------------------------------------
	// Content and children

	/**
	 * @return the view holding the scrolled content (tiles and overlays)
	 */
	public ViewGroup getContentView()
	{
		return _contentView;
	}

	/**
	 * Children are added to the content view. Their layout params give their size and, through the
	 * margins, their position in content units.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		_contentView.addView(child, index, params);
	}

	@Override
	public void addView(View child, int index)
	{
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null)
		{
			params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		_contentView.addView(child, index, params);
	}

	@Override
	public void addView(View child)
	{
		addView(child, -1);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		addView(child, -1, params);
	}

	@Override
	public void removeView(View view)
	{
		_contentView.removeView(view);
	}

	@Override
	public void removeAllViews()
	{
		_contentView.removeAllViews();
	}

	/**
	 * Sets the size of the scrollable content as a grid of chunks.
	 *
	 * @param snappingType how scrolling snaps to chunks
	 * @param chunkWidth width of a chunk, in content units
	 * @param horizontalChunkCount number of chunks across (may be fractional)
	 * @param chunkHeight height of a chunk, in content units
	 * @param verticalChunkCount number of chunks down (may be fractional)
	 * @param scrollToOrigin whether the scroll position goes back to the origin
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
			int chunkHeight, float verticalChunkCount, boolean scrollToOrigin)
	{
		_snappingType = snappingType == null ? SnappingType.NONE : snappingType;
		_chunkWidth = chunkWidth;
		_chunkHeight = chunkHeight;
		_horizontalChunkCount = horizontalChunkCount;
		_verticalChunkCount = verticalChunkCount;
		_contentView.requestLayout();

		if (scrollToOrigin)
		{
			finishAnimation();
			scrollToPixels(0, 0, true);
		}
		else
		{
			scrollToPixels(getScrollX(), getScrollY(), true);
		}
	}

	/**
	 * @return the content width in content units
	 */
	int getContentWidth()
	{
		return Math.round(_chunkWidth * _horizontalChunkCount);
	}

	/**
	 * @return the content height in content units
	 */
	int getContentHeight()
	{
		return Math.round(_chunkHeight * _verticalChunkCount);
	}

	private int getMaxScrollX()
	{
		return Math.max(0, Math.round(getContentWidth() * _scale) - getWidth());
	}

	private int getMaxScrollY()
	{
		return Math.max(0, Math.round(getContentHeight() * _scale) - getHeight());
	}

	// ---------------------------------------------------------------------------------------------
	// Settings

	public void setScalingEnabled(boolean enabled)
	{
		_scalingEnabled = enabled;
	}

	public boolean isScalingEnabled()
	{
		return _scalingEnabled;
	}

	public void setDoubletapEnabled(boolean enabled)
	{
		_doubletapEnabled = enabled;
	}

	public void setScrollingEnabled(boolean enabled)
	{
		_scrollingEnabled = enabled;
	}

	/**
	 * When horizontal navigation is disabled, horizontal drags are never handed on past this view
	 * (to the article pager), even at the content's edges.
	 */
	public void setHorizontalNavigationEnabled(boolean enabled)
	{
		_horizontalNavigationEnabled = enabled;
	}

	public void setHorizontalOverscrollType(OverscrollType type)
	{
		_horizontalOverscrollType = type;
	}

	public void setVerticalOverscrollType(OverscrollType type)
	{
		_verticalOverscrollType = type;
	}

	public void setGestureListener(ScrollView2DGestureListener listener)
	{
		_externalGestureListener = listener;
	}

	public void addScrollListener(ScrollListener listener)
	{
		if (listener != null && !_scrollListeners.contains(listener))
		{
			_scrollListeners.add(listener);
		}
	}

	public void removeScrollListener(ScrollListener listener)
	{
		_scrollListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------------
	// Scaling

	/**
	 * Sets the anchor scale (the scale at which the content is "at rest") and the current scale.
	 * The limits become [anchor, anchor x DEFAULT_MAX_ZOOM] and the default scale the anchor.
	 *
	 * @param anchorScalingFactor the anchor scale
	 * @param currentScalingFactor the scale to show now
	 * @param viewport the rectangle the content is shown in (only its size is used)
	 * @param onScaleEnd whether this ends a scale change, letting children render at the new scale
	 */
	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd)
	{
		if (anchorScalingFactor <= 0 || currentScalingFactor <= 0)
		{
			throw new IllegalArgumentException("Scaling factor must be greater than 0");
		}
		_anchorScale = anchorScalingFactor;
		_defaultScale = anchorScalingFactor;
		_minScale = anchorScalingFactor;
		_maxScale = anchorScalingFactor * DEFAULT_MAX_ZOOM;
		applyScale(Math.min(Math.max(currentScalingFactor, _minScale), _maxScale), 0, 0, onScaleEnd);
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean viewInMotion)
	{
		updateChildViewports(viewInMotion);
	}

	/**
	 * Sets the scale limits. The anchor stays as it is.
	 *
	 * @param minScale the smallest scale
	 * @param maxScale the largest scale
	 * @param defaultScale the scale that {@link #setScaleToDefault()} returns to
	 * @param applyNow whether to go to the default scale now
	 */
	public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean applyNow)
	{
		if (minScale <= 0 || maxScale < minScale)
		{
			throw new IllegalArgumentException("Invalid scaling limits " + minScale + ".." + maxScale);
		}
		_minScale = minScale;
		_maxScale = maxScale;
		_defaultScale = Math.min(Math.max(defaultScale, minScale), maxScale);
		if (applyNow)
		{
			applyScale(_defaultScale, 0, 0, true);
		}
	}

	/**
	 * Goes back to the default scale, keeping the top left corner of the viewport in place.
	 */
	public void setScaleToDefault()
	{
		if (_scale != _defaultScale)
		{
			applyScale(_defaultScale, 0, 0, true);
		}
	}

	public float getScale()
	{
		return _scale;
	}

	public float getAnchorScale()
	{
		return _anchorScale;
	}

	/**
	 * Changes the scale, keeping the content point under (focusX, focusY) in view coordinates where
	 * it is.
	 */
	private void applyScale(float newScale, float focusX, float focusY, boolean onScaleEnd)
	{
		float oldScale = _scale;
		float contentX = (getScrollX() + focusX) / oldScale;
		float contentY = (getScrollY() + focusY) / oldScale;
		_scale = newScale;

		for (int i = 0; i < _contentView.getChildCount(); i++)
		{
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setScalingFactor(_anchorScale, _scale, childViewport(child), onScaleEnd);
			}
		}
		_contentView.requestLayout();
		_contentView.invalidate();

		scrollToPixels(Math.round(contentX * newScale - focusX), Math.round(contentY * newScale - focusY), true);
	}

	/**
	 * @return the visible part of a child, relative to the child, in pixels at the current scale
	 */
	private Rect childViewport(View child)
	{
		return childViewport(child.getLayoutParams());
	}

	private Rect childViewport(ViewGroup.LayoutParams params)
	{
		int left = 0, top = 0;
		if (params instanceof MarginLayoutParams)
		{
			left = Math.round(((MarginLayoutParams) params).leftMargin * _scale);
			top = Math.round(((MarginLayoutParams) params).topMargin * _scale);
		}
		int x = getScrollX() - left;
		int y = getScrollY() - top;
		int width = getWidth() > 0 ? getWidth() : Math.round(_chunkWidth * _scale);
		int height = getHeight() > 0 ? getHeight() : Math.round(_chunkHeight * _scale);
		return new Rect(x, y, x + width, y + height);
	}

	private void updateChildViewports(boolean viewInMotion)
	{
		for (int i = 0; i < _contentView.getChildCount(); i++)
		{
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setViewportWhenScaled(childViewport(child), viewInMotion);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Scrolling

	/**
	 * Scrolls to a position given in content units (multiplied by the current scale).
	 *
	 * @param x horizontal position, in content units
	 * @param y vertical position, in content units
	 * @param animate whether to animate to the position
	 * @param clamp whether to keep the position within the content
	 */
	public void scrollToScaledPosition(int x, int y, boolean animate, boolean clamp)
	{
		int pixelX = Math.round(x * _scale);
		int pixelY = Math.round(y * _scale);
		if (animate)
		{
			if (clamp)
			{
				pixelX = clampX(pixelX);
				pixelY = clampY(pixelY);
			}
			startAnimation(pixelX, pixelY);
		}
		else
		{
			scrollToPixels(pixelX, pixelY, clamp);
		}
	}

	/**
	 * Ends any running fling or snap animation at its final position.
	 */
	public void finishAnimation()
	{
		if (!_scroller.isFinished())
		{
			int finalX = _scroller.getFinalX();
			int finalY = _scroller.getFinalY();
			_scroller.abortAnimation();
			scrollToPixels(finalX, finalY, false);
			onAnimationFinished();
		}
	}

	/**
	 * @return whether a fling or snap animation is running
	 */
	public boolean isAnimating()
	{
		return !_scroller.isFinished();
	}

	/**
	 * Index of the chunk in a viewport region. Indexes are clamped to the chunks that exist.
	 */
	public int getChunkIndex(ViewportRegion region)
	{
		float left = getScrollX() / _scale;
		float top = getScrollY() / _scale;
		float right = (getScrollX() + getWidth()) / _scale;
		float bottom = (getScrollY() + getHeight()) / _scale;
		switch (region)
		{
			case LEFT:
				// A sliver under one screen pixel (a scaled page edge rounded) does not count as shown.
				return chunkAt(Math.min(left + 1 / _scale, Math.max(left, right - 1)), _chunkWidth, _horizontalChunkCount);
			case RIGHT:
				// The last pixel column that is visible, so an exact page boundary belongs to the left page.
				return chunkAt(Math.max(left, right - 1 / _scale), _chunkWidth, _horizontalChunkCount);
			case TOP:
				return chunkAt(Math.min(top + 1 / _scale, Math.max(top, bottom - 1)), _chunkHeight, _verticalChunkCount);
			case BOTTOM:
				return chunkAt(Math.max(top, bottom - 1 / _scale), _chunkHeight, _verticalChunkCount);
			case INNER_HORIZONTAL:
				return chunkAt((left + right) / 2, _chunkWidth, _horizontalChunkCount);
			case INNER_VERTICAL:
				return chunkAt((top + bottom) / 2, _chunkHeight, _verticalChunkCount);
			default:
				throw new IllegalArgumentException("Unhandled region " + region);
		}
	}

	private static int chunkAt(float position, int chunkSize, float chunkCount)
	{
		if (chunkSize <= 0)
		{
			return 0;
		}
		int last = Math.max(0, (int) Math.ceil(chunkCount) - 1);
		int index = (int) Math.floor(position / chunkSize);
		return Math.min(Math.max(index, 0), last);
	}

	private int clampX(int x)
	{
		return Math.min(Math.max(x, 0), getMaxScrollX());
	}

	private int clampY(int y)
	{
		return Math.min(Math.max(y, 0), getMaxScrollY());
	}

	private void scrollToPixels(int x, int y, boolean clamp)
	{
		if (clamp)
		{
			x = clampX(x);
			y = clampY(y);
		}
		scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		updateChildViewports(isAnimating() || _inGesture);
		int x = Math.round(l / _scale), y = Math.round(t / _scale);
		int oldx = Math.round(oldl / _scale), oldy = Math.round(oldt / _scale);
		for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners))
		{
			listener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	private void startAnimation(int pixelX, int pixelY)
	{
		_scroller.forceFinished(true);
		int dx = pixelX - getScrollX();
		int dy = pixelY - getScrollY();
		if (dx == 0 && dy == 0)
		{
			onAnimationFinished();
			return;
		}
		_scroller.startScroll(getScrollX(), getScrollY(), dx, dy, SNAP_DURATION);
		if (_gestureDetector != null)
		{
			_gestureDetector.addViewInMotion(this);
		}
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll()
	{
		if (_scroller.computeScrollOffset())
		{
			scrollToPixels(_scroller.getCurrX(), _scroller.getCurrY(), false);
			if (_scroller.isFinished())
			{
				onAnimationFinished();
			}
			else
			{
				postInvalidateOnAnimation();
			}
		}
	}

	private void onAnimationFinished()
	{
		if (_gestureDetector != null)
		{
			_gestureDetector.removeViewInMotion(this);
		}
		updateChildViewports(false);
		if (_scrollEndPending)
		{
			notifyScrollEnd();
		}
	}

	private void notifyScrollEnd()
	{
		_scrollEndPending = false;
		int dx = getScrollX() - _gestureStartScrollX;
		int dy = getScrollY() - _gestureStartScrollY;
		Direction x = dx > 0 ? Direction.RIGHT : (dx < 0 ? Direction.LEFT : Direction.NONE);
		Direction y = dy > 0 ? Direction.DOWN : (dy < 0 ? Direction.UP : Direction.NONE);
		for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners))
		{
			listener.onScrollEnd(x, y);
		}
	}

	/**
	 * Pixel position that a gesture ends on, given where it started, where it is now and the fling
	 * velocity (in scroll direction, pixels per second; 0 for no fling). Without snapping on an axis
	 * the current position is kept (clamped). With snapping, a fling moves one page from the start
	 * page in the fling's direction; otherwise the page under the middle of the view is taken. A
	 * page larger than the view (zoomed in) may rest anywhere within it; a fling that does not start
	 * at its edge goes to its edge.
	 */
	int[] computeSnapTarget(int startX, int startY, int currentX, int currentY, float velocityX, float velocityY)
	{
		int targetX = clampX(currentX);
		int targetY = clampY(currentY);
		if (_snappingType.snapsHorizontally())
		{
			targetX = snapAxis(startX, currentX, velocityX, _chunkWidth * _scale, getWidth(), getMaxScrollX());
		}
		if (_snappingType.snapsVertically())
		{
			targetY = snapAxis(startY, currentY, velocityY, _chunkHeight * _scale, getHeight(), getMaxScrollY());
		}
		return new int[] { targetX, targetY };
	}

	private static int snapAxis(int start, int current, float velocity, float pageSize, int viewSize, int max)
	{
		if (pageSize <= 0)
		{
			return Math.min(Math.max(current, 0), max);
		}
		// Pixels of a page that lie beyond the view: 0 unless zoomed in.
		float beyond = Math.max(0, pageSize - viewSize);
		int startPage = (int) Math.floor((start + Math.min(viewSize, pageSize) / 2f) / pageSize);
		int currentPage = (int) Math.floor((current + Math.min(viewSize, pageSize) / 2f) / pageSize);
		int page = currentPage;
		int target = current;
		if (Math.abs(velocity) >= SNAP_FLING_VELOCITY)
		{
			int startEdge = Math.round(startPage * pageSize + (velocity > 0 ? beyond : 0));
			if (beyond < 1 || Math.abs(start - startEdge) <= 1)
			{
				page = velocity > 0 ? startPage + 1 : startPage - 1;
				// A fling never goes back past where the finger already took the content.
				page = velocity > 0 ? Math.max(page, currentPage) : Math.min(page, currentPage);
			}
			else
			{
				target = velocity > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
			}
		}
		target = Math.round(Math.min(Math.max(target, page * pageSize), page * pageSize + beyond));
		return Math.min(Math.max(target, 0), max);
	}

	// ---------------------------------------------------------------------------------------------
	// Layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			width = Math.round(_chunkWidth * _scale);
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			height = Math.round(_chunkHeight * _scale);
		}
		setMeasuredDimension(width, height);
		_contentView.measure(MeasureSpec.makeMeasureSpec(Math.round(getContentWidth() * _scale), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.round(getContentHeight() * _scale), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		_contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		scrollToPixels(getScrollX(), getScrollY(), true);
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		return Math.round(getContentWidth() * _scale);
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return Math.round(getContentHeight() * _scale);
	}

	// ---------------------------------------------------------------------------------------------
	// OnGestureListener

	@Override
	public boolean onDown(MotionEvent ev)
	{
		// A touch stops a fling or snap where it is.
		if (!_scroller.isFinished())
		{
			_scroller.forceFinished(true);
			if (_gestureDetector != null)
			{
				_gestureDetector.removeViewInMotion(this);
			}
		}
		_inGesture = true;
		_animationStartedInGesture = false;
		_scrollEndPending = false;
		_gestureStartScrollX = getScrollX();
		_gestureStartScrollY = getScrollY();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent ev)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent ev)
	{
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (!_scrollingEnabled || _isScaling)
		{
			return false;
		}
		// Finger velocity is opposite to the scroll direction.
		float scrollVelocityX = -velocityX, scrollVelocityY = -velocityY;
		_scrollEndPending = true;
		_animationStartedInGesture = true;
		if (_snappingType != SnappingType.NONE)
		{
			int[] target = computeSnapTarget(_gestureStartScrollX, _gestureStartScrollY, getScrollX(), getScrollY(),
					scrollVelocityX, scrollVelocityY);
			startAnimation(target[0], target[1]);
		}
		else
		{
			_scroller.forceFinished(true);
			_scroller.fling(getScrollX(), getScrollY(), (int) scrollVelocityX, (int) scrollVelocityY,
					0, getMaxScrollX(), 0, getMaxScrollY());
			if (_gestureDetector != null)
			{
				_gestureDetector.addViewInMotion(this);
			}
			postInvalidateOnAnimation();
		}
		return true;
	}

	@Override
	public boolean onUp(MotionEvent ev)
	{
		_inGesture = false;
		if (_animationStartedInGesture)
		{
			// A fling already took the content to where it comes to rest.
			return true;
		}
		_scrollEndPending = true;
		int[] target = computeSnapTarget(_gestureStartScrollX, _gestureStartScrollY, getScrollX(), getScrollY(), 0, 0);
		if (target[0] != getScrollX() || target[1] != getScrollY())
		{
			// Snap to the page, or spring back from an overscroll.
			startAnimation(target[0], target[1]);
			return true;
		}
		if (getScrollX() != _gestureStartScrollX || getScrollY() != _gestureStartScrollY)
		{
			notifyScrollEnd();
		}
		_scrollEndPending = false;
		updateChildViewports(false);
		return false;
	}

	@Override
	public void onCancel()
	{
		_inGesture = false;
		int[] target = computeSnapTarget(_gestureStartScrollX, _gestureStartScrollY, getScrollX(), getScrollY(), 0, 0);
		startAnimation(target[0], target[1]);
	}

	/**
	 * Offers the part of a drag that this view can scroll. At the content's edges the rest is left
	 * to the views behind (the article pager), unless horizontal navigation is disabled or the
	 * overscroll is elastic.
	 */
	@Override
	public ScrollDescriptor canScroll(Vector2D delta)
	{
		if (!_scrollingEnabled || _isScaling)
		{
			return null;
		}
		ScrollDescriptor descriptor = new ScrollDescriptor();
		descriptor.delta.x = allowedDelta(getScrollX(), delta.x, getMaxScrollX());
		descriptor.delta.y = allowedDelta(getScrollY(), delta.y, getMaxScrollY());
		descriptor.consumed.x = descriptor.delta.x;
		descriptor.consumed.y = descriptor.delta.y;

		// An elastic vertical edge keeps vertical drags here, moving with resistance.
		if (_verticalOverscrollType == OverscrollType.ELASTIC && descriptor.delta.y != delta.y && getMaxScrollY() > 0)
		{
			descriptor.delta.y = Math.round(delta.y * OVERSCROLL_RESISTANCE);
			descriptor.consumed.y = delta.y;
		}
		// Without horizontal navigation, horizontal drags never leave this view.
		if (!_horizontalNavigationEnabled)
		{
			descriptor.consumed.x = delta.x;
		}

		if (descriptor.consumed.x == 0 && descriptor.consumed.y == 0)
		{
			return null;
		}
		return descriptor;
	}

	private static int allowedDelta(int position, int delta, int max)
	{
		int target = Math.min(Math.max(position + delta, 0), max);
		// A view already past an edge (overscrolled) may always move back toward the content.
		if (position < 0 && delta > 0 || position > max && delta < 0)
		{
			return delta;
		}
		return target - position;
	}

	@Override
	public Vector2D allowScroll(Vector2D scroll)
	{
		return scroll;
	}

	@Override
	public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor lastUsed)
	{
		if (!_scrollingEnabled)
		{
			return null;
		}
		int oldX = getScrollX(), oldY = getScrollY();
		boolean elasticY = _verticalOverscrollType == OverscrollType.ELASTIC;
		boolean elasticX = _horizontalOverscrollType == OverscrollType.ELASTIC && !_horizontalNavigationEnabled;
		int newX = oldX + delta.x;
		int newY = oldY + delta.y;
		if (!elasticX)
		{
			newX = clampX(newX);
		}
		if (!elasticY)
		{
			newY = clampY(newY);
		}
		scrollTo(newX, newY);
		return new Vector2D(getScrollX() - oldX, getScrollY() - oldY);
	}

	/** Drags, flings and taps on the content come to this view from the collection's gesture listener. */
	@Override
	public OnGestureListener getOnGestureListener()
	{
		return this;
	}

	// ---------------------------------------------------------------------------------------------
	// Double tap

	private final GestureDetector.OnDoubleTapListener _doubleTapListener = new GestureDetector.OnDoubleTapListener()
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return _externalGestureListener != null && _externalGestureListener.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (_externalGestureListener != null && _externalGestureListener.onDoubleTap(e))
			{
				return true;
			}
			if (!_doubletapEnabled || !_scalingEnabled)
			{
				return false;
			}
			finishAnimation();
			float[] focus = toViewCoordinates(e.getRawX(), e.getRawY());
			// Zoomed in goes back to the default scale; at the default scale, zoom in on the tap.
			float target = _scale > _defaultScale ? _defaultScale : Math.min(_defaultScale * DOUBLE_TAP_ZOOM, _maxScale);
			if (target == _scale)
			{
				return false;
			}
			applyScale(target, focus[0], focus[1], true);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}
	};

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _doubleTapListener;
	}

	private float[] toViewCoordinates(float rawX, float rawY)
	{
		getLocationOnScreen(_screenLocation);
		return new float[] { rawX - _screenLocation[0], rawY - _screenLocation[1] };
	}

	// ---------------------------------------------------------------------------------------------
	// Pinch zoom

	private final ScaleGestureDetector.OnScaleGestureListener _scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			if (!_scalingEnabled)
			{
				return false;
			}
			finishAnimation();
			_isScaling = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (!_isScaling)
			{
				return false;
			}
			float newScale = Math.min(Math.max(_scale * detector.getScaleFactor(), _minScale), _maxScale);
			if (newScale != _scale)
			{
				float[] focus = toViewCoordinates(detector.getFocusX(), detector.getFocusY());
				applyScale(newScale, focus[0], focus[1], false);
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			if (_isScaling)
			{
				_isScaling = false;
				DpsLog.v(DpsLogCategory.SCROLL_VIEW, "Scale ended at %f", _scale);
				applyScale(_scale, 0, 0, true);
			}
		}
	};

	@Override
	public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener()
	{
		return _scaleListener;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Holds the scrolled children and lays them out at the scroll view's scale: a child's margins
	 * and size, in content units, are multiplied by the scale.
	 */
	private final class ContentView extends ViewGroup
	{
		ContentView(Context context)
		{
			super(context);
			setClipChildren(true);
		}

		@Override
		protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
		{
			return p instanceof MarginLayoutParams;
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
		{
			return new MarginLayoutParams(p);
		}

		@Override
		protected ViewGroup.LayoutParams generateDefaultLayoutParams()
		{
			return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		public void addView(View child, int index, ViewGroup.LayoutParams params)
		{
			// A new child starts at the current scale.
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setScalingFactor(_anchorScale, _scale, childViewport(params), true);
			}
			super.addView(child, index, params);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				int width = params.width >= 0 ? Math.round(params.width * _scale) : MeasureSpec.getSize(widthMeasureSpec);
				int height = params.height >= 0 ? Math.round(params.height * _scale) : MeasureSpec.getSize(heightMeasureSpec);
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				if (child.getVisibility() == View.GONE)
				{
					continue;
				}
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				// Edges are scaled from summed unscaled edges so neighbouring children meet exactly.
				int left = Math.round(params.leftMargin * _scale);
				int top = Math.round(params.topMargin * _scale);
				int right = params.width >= 0 ? Math.round((params.leftMargin + params.width) * _scale) : left + child.getMeasuredWidth();
				int bottom = params.height >= 0 ? Math.round((params.topMargin + params.height) * _scale) : top + child.getMeasuredHeight();
				child.layout(left, top, right, bottom);
			}
		}
	}
}
