package com.albevio.dexter.android.walsworth.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button: a filled circle in the button's colour, drawn under the button's image and
 * centred in its bounds.
 */
public class CircleButton extends ImageButton {
	private final Paint _circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_circlePaint.setStyle(Paint.Style.FILL);
		_circlePaint.setColor(Color.WHITE);
		// The circle replaces the platform button background.
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setColor(int color) {
		_circlePaint.setColor(color);
		invalidate();
	}

	public int getColor() {
		return _circlePaint.getColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, _circlePaint);
		super.onDraw(canvas);
	}
}
