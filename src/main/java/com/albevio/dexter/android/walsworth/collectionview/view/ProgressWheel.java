/*
 * Draws a faint full rim ring with a bar arc on top, which either spins a fixed 60 degree arc or
 * fills a fraction of the rim clockwise from the top. The setters only record targets and
 * invalidate; onDraw does the animation, advancing the drawn progress or the spin angle by the
 * time since the previous frame and posting another frame while it still moves. The callback is
 * called only from onDraw, once per determinate frame.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A circular progress indicator. Until a progress value is set it spins a short arc
 * (indeterminate); once a value is set it draws an arc of that fraction of the rim (determinate).
 * setProgress animates towards the new value, setImmediateProgress jumps to it.
 */
public class ProgressWheel extends View {

	/**
	 * Told about every drawn progress value, and once when the wheel first draws determinate
	 * progress.
	 */
	public interface ProgressCallback {
		void onProgressUpdate(float progress);

		void onStartedDrawingDeterminateProgress();
	}

	private static final int DEFAULT_SIZE_DP = 48;
	private static final int DEFAULT_BAR_WIDTH_DP = 4;
	private static final float SPIN_DEGREES_PER_SECOND = 230f;
	private static final float INDETERMINATE_ARC = 60f;
	/** Fraction of the rim the determinate arc may move per second while animating. */
	private static final float ANIMATION_FRACTION_PER_SECOND = 1.5f;

	private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _circleBounds = new RectF();
	private final int _defaultSize;

	private boolean _isDeterminate = false;
	private boolean _hasNotifiedDeterminate = false;
	private float _targetProgress = 0f;
	private float _drawnProgress = 0f;
	private float _spinAngle = 0f;
	private long _lastFrameTime = 0;
	private ProgressCallback _callback = null;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to pixels, so at density 2 the default size is 96 px.
		_defaultSize = Math.round(DEFAULT_SIZE_DP * density);
		float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BAR_WIDTH_DP, getResources().getDisplayMetrics());

		_barPaint.setStyle(Paint.Style.STROKE);
		_barPaint.setStrokeWidth(barWidth);
		_barPaint.setColor(Color.WHITE);
		_rimPaint.setStyle(Paint.Style.STROKE);
		_rimPaint.setStrokeWidth(barWidth);
		_rimPaint.setColor(Color.argb(64, 255, 255, 255));
	}

	public void setCallback(ProgressCallback callback) {
		_callback = callback;
	}

	public void setBarColor(int color) {
		_barPaint.setColor(color);
		invalidate();
	}

	public void setRimColor(int color) {
		_rimPaint.setColor(color);
		invalidate();
	}

	public boolean isDeterminate() {
		return _isDeterminate;
	}

	/**
	 * Animates towards the given progress, clamped to 0..1.
	 */
	public void setProgress(float progress) {
		if (_drawnProgress == _targetProgress) {
			// No animation was running, so the last frame time is stale.
			_lastFrameTime = 0;
		}
		_targetProgress = clamp(progress);
		if (!_isDeterminate) {
			// The first value starts from an empty arc.
			_drawnProgress = 0f;
		}
		_isDeterminate = true;
		invalidate();
	}

	/**
	 * Shows the given progress, clamped to 0..1, without animation.
	 */
	public void setImmediateProgress(float progress) {
		_targetProgress = clamp(progress);
		// Clearing the frame time makes the next drawn frame count as the first, with zero elapsed
		// time.
		_drawnProgress = _targetProgress;
		_isDeterminate = true;
		_lastFrameTime = 0;
		invalidate();
	}

	/**
	 * Returns to the spinning state.
	 */
	public void setIndeterminate() {
		_isDeterminate = false;
		_hasNotifiedDeterminate = false;
		_targetProgress = 0f;
		_drawnProgress = 0f;
		invalidate();
	}

	/**
	 * Returns the target value, which can be ahead of the arc that is currently drawn while an
	 * animation runs.
	 */
	public float getProgress() {
		return _targetProgress;
	}

	private static float clamp(float progress) {
		return Math.max(0f, Math.min(1f, progress));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With wrap_content the default size plus padding is used, capped by an AT_MOST limit; an
		// exact size from the parent wins.
		int width = resolveSize(_defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(_defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds are inset by half the stroke so the stroke stays inside the view: a 100x100 view
		// with no padding and an 8 px stroke gets bounds 4..96.
		float inset = _barPaint.getStrokeWidth() / 2f;
		int contentW = w - getPaddingLeft() - getPaddingRight();
		int contentH = h - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(contentW, contentH);
		float left = getPaddingLeft() + (contentW - diameter) / 2f;
		float top = getPaddingTop() + (contentH - diameter) / 2f;
		_circleBounds.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawArc(_circleBounds, 0, 360, false, _rimPaint);

		long now = SystemClock.uptimeMillis();
		// A zero frame time means there was no earlier frame, so the arc does not jump on its
		// first draw.
		float elapsedSeconds = _lastFrameTime == 0 ? 0f : (now - _lastFrameTime) / 1000f;
		_lastFrameTime = now;

		if (_isDeterminate) {
			// Fires once, until setIndeterminate clears the flag.
			if (!_hasNotifiedDeterminate) {
				_hasNotifiedDeterminate = true;
				if (_callback != null) {
					_callback.onStartedDrawingDeterminateProgress();
				}
			}
			boolean animating = false;
			if (_drawnProgress != _targetProgress) {
				// At 1.5 per second and a 16 ms frame the step is 0.024, so going from empty to
				// full takes about 0.67 s.
				float step = ANIMATION_FRACTION_PER_SECOND * elapsedSeconds;
				// Landing on the target when it is within one step avoids overshooting and then
				// stepping back.
				if (Math.abs(_targetProgress - _drawnProgress) <= step) {
					_drawnProgress = _targetProgress;
				} else if (_drawnProgress < _targetProgress) {
					_drawnProgress = Math.min(_targetProgress, _drawnProgress + step);
				} else {
					_drawnProgress = Math.max(_targetProgress, _drawnProgress - step);
				}
				animating = _drawnProgress != _targetProgress;
			}
			// Starts at -90 degrees, the top; a progress of 0.25 sweeps 90 degrees.
			canvas.drawArc(_circleBounds, -90, 360 * _drawnProgress, false, _barPaint);
			if (_callback != null) {
				_callback.onProgressUpdate(_drawnProgress);
			}
			// Once the drawn value reaches the target, no further frames are scheduled until a
			// setter invalidates again.
			if (animating) {
				postInvalidateOnAnimation();
			}
		} else {
			// At 230 degrees per second, a 100 ms frame advances 23 degrees; the modulo keeps the
			// angle within 0..360.
			_spinAngle = (_spinAngle + SPIN_DEGREES_PER_SECOND * elapsedSeconds) % 360f;
			canvas.drawArc(_circleBounds, _spinAngle - 90, INDETERMINATE_ARC, false, _barPaint);
			// Keeps scheduling frames only while the view is VISIBLE, so a hidden wheel stops its
			// frame loop.
			if (getVisibility() == VISIBLE) {
				postInvalidateOnAnimation();
			}
		}
	}
}
