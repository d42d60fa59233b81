/*
 * A list preference whose row title and summary take font colour, face and size from a stored
 * ChromeStyleDescriptor. setCustomStyle only records the descriptor and font helper, and
 * onBindView applies them after the framework has built the default row. The custom values
 * therefore override the default text styling at each bind, and a null descriptor keeps the
 * default.
 */
package com.albevio.dexter.android.walsworth.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Extension of {@link ListPreference} to allow for automated chrome styling.
 * 
 * @see ChromeView
 * @see ChromeStyleDescriptor
 */
public class ChromeListPreference extends ListPreference implements ChromeView {

	private ChromeStyleDescriptor _ccsd;

	private FontUtils _fontUtils;

	public ChromeListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromeListPreference(Context context) {
		super(context);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		// Stored rather than applied, since the row's text views exist only when onBindView runs.
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}

	@Override
	protected void onBindView(View view) {
		// take the default layout....
		super.onBindView(view);
		// ...and then style it.
		if (_ccsd != null) {
			TextView titleView = (TextView) view
					.findViewById(android.R.id.title);
			TextView summaryView = (TextView) view
					.findViewById(android.R.id.summary);

			if (_ccsd.fontColor != null) {
				titleView.setTextColor(_ccsd.fontColor);
				summaryView.setTextColor(_ccsd.fontColor);
			}
			// The face is looked up only when fontFace is set, and that lookup needs the FontUtils
			// passed with the descriptor to be non-null.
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
