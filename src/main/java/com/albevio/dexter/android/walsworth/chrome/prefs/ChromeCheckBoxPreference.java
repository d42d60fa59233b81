/*
 * A checkbox preference whose row takes font and checkbox styling from a ChromeStyleDescriptor.
 * setCustomStyle only stores the descriptor and font helper, and onBindView applies them each time
 * the framework binds the row's view. A style set before binding therefore reaches every later
 * bind, and a null descriptor keeps the default look.
 */
package com.albevio.dexter.android.walsworth.chrome.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Extension of {@link CheckBoxPreference} to allow for automated chrome
 * styling.
 * 
 * @see ChromeView
 * @see ChromeStyleDescriptor
 */
public class ChromeCheckBoxPreference extends CheckBoxPreference implements
		ChromeView {

	private ChromeStyleDescriptor _ccsd;

	private FontUtils _fontUtils;

	public ChromeCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ChromeCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromeCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		// Nothing is applied here because the row may not be bound yet; a row already on screen
		// picks up the change only when it is bound again.
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		if (_ccsd != null) {
			TextView titleView = (TextView) view
					.findViewById(android.R.id.title);
			TextView summaryView = (TextView) view
					.findViewById(android.R.id.summary);

			// Title and summary share one colour, face and size, and each field is applied only
			// when set, so a null field keeps the bound default.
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

			// The cast needs the checkbox widget in the bound layout to be an AppCompatCheckBox.
			AppCompatCheckBox checkableView = (AppCompatCheckBox) view
					.findViewById(android.R.id.checkbox);

			if (_ccsd.secondaryColor != null) {
				// On API 21 and up the button is tinted with the same colour for both the checked
				// and unchecked states; below 21 the button drawable is replaced by a plain
				// ColorDrawable of that colour.
				if (Build.VERSION.SDK_INT >= 21) {

					ColorStateList col = new ColorStateList(new int[][] {
							new int[] { -android.R.attr.state_checked }, // unchecked
							new int[] { android.R.attr.state_checked } // checked
					}, new int[] { _ccsd.secondaryColor, _ccsd.secondaryColor });

					checkableView.setButtonTintList(col);
				} else {
					Drawable background = new ColorDrawable(
							_ccsd.secondaryColor);
					checkableView.setButtonDrawable(background);
				}
			}

			// The opacity applies to the whole checkbox view, not only its colour.
			if (_ccsd.secondaryOpacity != null) {
				checkableView.setAlpha(_ccsd.secondaryOpacity);
			}
		}
	}
}
