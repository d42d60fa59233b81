/*
 * Draws the image inside a circle centred in the view, with a diameter equal to the shorter side,
 * and can lay a translucent dark fill over that same circle. onSizeChanged rebuilds the circle
 * path on each size change, and onDraw clips to it before the image draws and fills it afterwards
 * while the highlight flag is set.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a circle. With the highlight enabled a translucent veil is drawn over the
 * image (the splash screen uses it to set off its retry button).
 */
public class CircularImageView extends ImageView {
	private static final int HIGHLIGHT_COLOR = Color.argb(160, 0, 0, 0);

	private final Path _clipPath = new Path();
	private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean _highlightEnabled = false;

	public CircularImageView(Context context) {
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_highlightPaint.setStyle(Paint.Style.FILL);
		_highlightPaint.setColor(HIGHLIGHT_COLOR);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setHightlightEnabled(boolean enabled) {
		// Invalidates only on a real change, so setting the same value again costs no redraw.
		if (_highlightEnabled != enabled) {
			_highlightEnabled = enabled;
			invalidate();
		}
	}

	public boolean isHighlightEnabled() {
		return _highlightEnabled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_clipPath.reset();
		// For a 200x100 view the circle is centred at (100, 50) with radius 50, so the wider sides
		// are cut away.
		_clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int save = canvas.save();
		canvas.clipPath(_clipPath);
		super.onDraw(canvas);
		if (_highlightEnabled) {
			canvas.drawPath(_clipPath, _highlightPaint);
		}
		// Restoring to the saved count removes the clip before the canvas goes back to the caller.
		canvas.restoreToCount(save);
	}
}
