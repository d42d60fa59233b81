/*
 * A TextView that draws with subpixel and anti-aliased text, limits its lines to what fits in the
 * height it is offered, and hides itself when it has no text or not even one line fits.
 */
package com.albevio.dexter.android.walsworth.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SmartTextView extends TextView {

	public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SmartTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SmartTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int h = MeasureSpec.getSize(heightMeasureSpec);
		// Adding the extra spacing once accounts for the last line needing none; e.g. height 100,
		// extra 0, line height 40 gives 2.5, so max lines becomes 2.
		final float lines = (h + this.getLineSpacingExtra()) / this.getLineHeight();

		// Exactly one line leaves max lines as set.
		if (lines > 1) {
			this.setMaxLines((int) lines);
		} else if (lines < 1) {
			// Hides the text while keeping its space reserved in the
			// view hierarchy
			this.setVisibility(View.INVISIBLE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);

		// Empty or null text collapses the view; any text makes it visible again, also undoing
		// INVISIBLE set while measuring.
		if (text == null || text.length() == 0) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
		this.requestLayout();
	}
}
