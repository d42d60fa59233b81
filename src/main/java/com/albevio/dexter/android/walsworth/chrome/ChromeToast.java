package com.albevio.dexter.android.walsworth.chrome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albevio.dexter.android.walsworth.R;

/**
 * Styled utility class for showing a "toast" alert on the screen.
 * Respects theme/customization settings, which the vanilla toast does not.
 */
public class ChromeToast {

	private ChromeToast() {
	}

	/**
	 * With no customization or no toast style, the platform toast is used, so the message always
	 * shows.
	 */
	public static void show(final Context context, final String text,
			final int duration, ChromeCustomization cc) {

		if (cc == null) {
			Toast.makeText(context, text, duration).show();
			return;
		}

		// note: if the "toast" entry in the definition is missing, this will be
		// null. that's intentional.
		ChromeStyleDescriptor ccsd = cc
				.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE);

		if (ccsd != null) {
			// wrap the actual content in a layout so we can apply a background.
			LinearLayout layout = new LinearLayout(context);

			TextView toastView = new TextView(context);

			toastView.setText(text);
			toastView.setGravity(Gravity.CENTER_VERTICAL);

			if (ccsd.fontColor != null) {
				toastView.setTextColor(ccsd.fontColor);
			}

			if (ccsd.fontSize != null) {
				toastView.setTextSize(ccsd.fontSize);
			}

			// backgroundColor only decides whether the pill drawable is fetched; a null drawable
			// leaves the text without a background.
			if (ccsd.backgroundColor != null) {
				Drawable bg = cc.getCustomDrawable(ChromeViewType.TOAST_STYLE,
						R.drawable.pill, true);
				if (bg != null) {
					toastView.setBackground(bg);
				}
			}

			// Alpha applies to the whole text view, so the text fades along with the background.
			if (ccsd.backgroundOpacity != null) {
				toastView.setAlpha(ccsd.backgroundOpacity);
			}

			if (ccsd.fontFace != null) {
				toastView.setTypeface(cc.getFontUtils().getFontFace(
						ccsd.fontFace));
			}

			if (ccsd.fontSize != null) {
				toastView.setTextSize(ccsd.fontSize);
			}

			// Padding is in raw pixels and does not scale with screen density.
			toastView.setPadding(20, 20, 20, 20);
			layout.addView(toastView);

			// A toast built with new must get setView before show, otherwise show throws.
			Toast toast = new Toast(context);
			toast.setView(layout);
			toast.setDuration(duration);
			toast.show();
		} else {
			// default, unstyled toast.
			Toast.makeText(context, text, duration).show();
		}
	}

}
