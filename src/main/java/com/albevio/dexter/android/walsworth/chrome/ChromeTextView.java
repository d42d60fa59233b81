/*
 * Styles a TextView from a ChromeStyleDescriptor, picking the highlighted, hyperlink or regular
 * colour and face fields by the type set through setTextType. The descriptor is applied once and
 * not kept, so the type must be set before setCustomStyle; changing it afterwards does not restyle
 * the view.
 */
package com.albevio.dexter.android.walsworth.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Text view that applies chrome styling according to its text type
 * (regular, highlighted or hyperlink).
 */
public class ChromeTextView extends TextView implements
		ChromeView {

	/**
	 * Defaults to regular, so a view whose type is never set reads fontColor and fontFace.
	 */
	private int _textType = TYPE_REGULAR;

	public static int TYPE_REGULAR = 1;
	public static int TYPE_HIGHLIGHT = 2;

	public static int TYPE_HYPERLINK = 3;

	public ChromeTextView(Context context) {
		super(context);
	}

	public ChromeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd,
			FontUtils fontUtils) {

		// A null descriptor leaves the current styling untouched.
		if (ccsd == null) {
			return;
		}

		// big ole if for colors. ugh.
		if (_textType == TYPE_HIGHLIGHT) {
			if (ccsd.fontColorHighlighted != null) {
				setTextColor(ccsd.fontColorHighlighted);
			}
		} else if (_textType == TYPE_HYPERLINK) {
			if (ccsd.hyperlinkFontColor != null) {
				setTextColor(ccsd.hyperlinkFontColor);
			}
		} else {
			// Any type other than highlight or hyperlink, including an unknown value, falls to the
			// regular fields; a null field keeps the view's current colour.
			if (ccsd.fontColor != null) {
				setTextColor(ccsd.fontColor);
			}
		}

		if (_textType == TYPE_HIGHLIGHT) {
			if (ccsd.fontFaceHighlighted != null) {
				setTypeface(fontUtils.getFontFace(ccsd.fontFaceHighlighted));
			}
		} else if (_textType == TYPE_HYPERLINK) {
			if (ccsd.hyperlinkFontFace != null) {
				setTypeface(fontUtils.getFontFace(ccsd.hyperlinkFontFace));
			}
		}

		else {
			if (ccsd.fontFace != null) {
				setTypeface(fontUtils.getFontFace(ccsd.fontFace));
			}
		}

		// Size applies to every type, and setTextSize reads the integer as scaled pixels.
		if (ccsd.fontSize != null) {
			setTextSize(ccsd.fontSize);
		}

	}

	public void setTextType(int type) {
		_textType = type;
	}
}
