/*
 * A plain preference that styles its title and summary from a ChromeStyleDescriptor.
 * setCustomStyle keeps the descriptor and FontUtils in fields, and onBindView applies them after
 * the superclass binds the row. Styling is therefore repeated on every bind, and a null descriptor
 * keeps the default appearance.
 */
package com.albevio.dexter.android.walsworth.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Extension of {@link Preference} to allow for automated chrome styling.
 * 
 * @see ChromeView
 * @see ChromeStyleDescriptor
 */
public class ChromePreference extends Preference implements ChromeView {

	private ChromeStyleDescriptor _ccsd;

	private FontUtils _fontUtils;

	public ChromePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChromePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromePreference(Context context) {
		super(context);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}

	@Override
	protected void onBindView(View view) {
		// Runs first so the custom values are set on top of the text the superclass has just
		// bound.
		super.onBindView(view);
		if (_ccsd != null) {
			TextView titleView = (TextView) view
					.findViewById(android.R.id.title);
			TextView summaryView = (TextView) view
					.findViewById(android.R.id.summary);
			// Each field is applied only if set, so a descriptor with only fontColor changes just
			// the colour and keeps the default face and size.
			if (_ccsd.fontColor != null) {
				titleView.setTextColor(_ccsd.fontColor);
				summaryView.setTextColor(_ccsd.fontColor);

			}
			if (_ccsd.fontFace != null) {
				titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
				summaryView
						.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));

			}
			if (_ccsd.fontSize != null) {
				titleView.setTextSize(_ccsd.fontSize);
				summaryView.setTextSize(_ccsd.fontSize);
			}

		}

	}
}
