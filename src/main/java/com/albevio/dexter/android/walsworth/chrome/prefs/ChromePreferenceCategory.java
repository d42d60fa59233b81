/*
 * A preference category whose header title is styled from a ChromeStyleDescriptor, using the
 * highlighted colour and face fields instead of the regular ones. setCustomStyle stores the
 * descriptor and FontUtils, and onBindView applies them after the superclass binds the header.
 * Only the title view is styled.
 */
package com.albevio.dexter.android.walsworth.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Extension of {@link PreferenceCategory} to allow for automated chrome
 * styling.
 * 
 * @see ChromeView
 * @see ChromeStyleDescriptor
 */
public class ChromePreferenceCategory extends PreferenceCategory implements
		ChromeView {

	private ChromeStyleDescriptor _ccsd;

	private FontUtils _fontUtils;

	public ChromePreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChromePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromePreferenceCategory(Context context) {
		super(context);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}

	// category titles use the highlighted style
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		if (_ccsd != null) {
			TextView titleView = (TextView) view
					.findViewById(android.R.id.title);

			// Only the highlighted fields are read, so a descriptor with fontColor but no
			// fontColorHighlighted leaves the title colour unchanged.
			if (_ccsd.fontColorHighlighted != null) {
				titleView.setTextColor(_ccsd.fontColorHighlighted);
			}
			if (_ccsd.fontFaceHighlighted != null) {
				titleView.setTypeface(_fontUtils
						.getFontFace(_ccsd.fontFaceHighlighted));
			}
			// Size is shared with regular text, since the descriptor has no highlighted size
			// field.
			if (_ccsd.fontSize != null) {
				titleView.setTextSize(_ccsd.fontSize);
			}

		}

	}

}
