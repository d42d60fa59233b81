package com.albevio.dexter.android.walsworth.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Styled "menu item" view within the content/drawer (sliding) menu.
 * Manually styled, as opposed to relying on XML stylesheets.
 * Smarter about how/if it sets its colors/fonts based on context-dependent settings.
 * Allows programmatic setting from the customization manager.
 * 
 * @see ChromeView
 */
public class DrawerMenuItemView extends TextView implements ChromeView {

	private ChromeStyleDescriptor _ccsd;

	private FontUtils _fontUtils;

	public DrawerMenuItemView(Context context) {
		super(context);
		init(context, null);
	}

	public DrawerMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.DrawerMenuItemView);
			ta.recycle();
		}
	}

	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd,
			FontUtils fontUtils) {

		// Stored before the null check, so a null style also drops any earlier one and the select
		// methods then use only defaultColor.
		_ccsd = ccsd;
		_fontUtils = fontUtils;

		// if there is no styling, bail
		if (ccsd == null) {
			return;
		}

		if (_ccsd.fontColor != null) {
			setTextColor(_ccsd.fontColor);
		}

		if (_ccsd.fontFace != null) {
			setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
		}

		// backgroundOpacity and fontOpacityHighlighted both set the same view alpha, so whichever
		// state was applied last wins.
		if (_ccsd.backgroundOpacity != null) {
			setAlpha(_ccsd.backgroundOpacity);
		}

		if (_ccsd.fontSize != null) {
			setTextSize(_ccsd.fontSize);
		}

		// background is set by the selected/deselected methods below, which
		// let the parent decide which styling applies.

	}

	/**
	 * Highlighted font settings only override when set; an unset one keeps what the previous state
	 * applied, e.g. alpha stays at backgroundOpacity if fontOpacityHighlighted is null.
	 */
	public void setSelectedWithDefault(int defaultColor) {
		if (_ccsd != null) {
			if (_ccsd.primaryColor != null) {
				setBackgroundColor(_ccsd.primaryColor);
			} else {
				setBackgroundColor(defaultColor);
			}
			if (_ccsd.fontColorHighlighted != null) {
				setTextColor(_ccsd.fontColorHighlighted);
			}
			if (_ccsd.fontOpacityHighlighted != null) {
				setAlpha(_ccsd.fontOpacityHighlighted);
			}
			if (_ccsd.fontFaceHighlighted != null) {
				setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
			}
		} else {
			setBackgroundColor(defaultColor);
		}
	}

	/**
	 * Call after setCustomStyle; before that only defaultColor is applied and the text keeps its
	 * current look.
	 */
	public void setDeselectedWithDefault(int defaultColor) {
		if (_ccsd != null) {
			if (_ccsd.backgroundColor != null) {
				setBackgroundColor(_ccsd.backgroundColor);
			} else {
				setBackgroundColor(defaultColor);
			}
			if (_ccsd.fontColor != null) {
				setTextColor(_ccsd.fontColor);
			}
			if (_ccsd.backgroundOpacity != null) {
				setAlpha(_ccsd.backgroundOpacity);
			}
			if (_ccsd.fontFace != null) {
				setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}
		} else {
			setBackgroundColor(defaultColor);
		}
	}

}
