package com.albevio.dexter.android.walsworth.chrome;

import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Interface for styled views to support theming and chrome customization.
 * Designed to abstract out the style and theming of individual widgets. Not
 * intended to handle the styling of compound widgets, e.g. "the menu", as
 * opposed to a single "menu item". <br>
 * Classes implementing this interface should be aware of their specific, host
 * context, and expect to both implement and consume the "right" style
 * attributes.
 * 
 * @see ChromeStyleDescriptor
 */
public interface ChromeView {

	/**
	 * Set custom styling to the host widget/button/view.
	 * 
	 * @param ccsd
	 *            target style.
	 * @param fontUtils
	 *            a handle to an Android helper utility for managing the loading
	 *            of font resources.
	 * @see FontUtils
	 */
	public void setCustomStyle(final ChromeStyleDescriptor ccsd,
			FontUtils fontUtils);
}
