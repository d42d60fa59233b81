package com.albevio.dexter.android.walsworth.utils;

import android.graphics.Color;

/**
 * Static helpers that combine an RGB color with a separate alpha. All colors are packed ARGB ints.
 */
public class ColorUtils {

	/**
	 * Method. Parses a string into a color with the specified alpha value.
	 * 
	 * This method parses the provided color string and returns a color with the
	 * specified alpha. The color parsed from the string is opaque. Instead of
	 * using values 0 to 255, you can use values 0.0 to 1.0. A value above 1 is
	 * clamped to 1, a value below 0 is clamped to 0, and NaN yields 0.
	 * 
	 * Sample usage:
	 * 
	 * ColorUtils.parseColor("#808080", 0.2); // the color "#808080" with an
	 * alpha of 0.2 (20%)
	 * 
	 * @param color
	 *            A String representing a color, such as "#ff0000", as accepted
	 *            by Color.parseColor().
	 * 
	 * @param alpha
	 *            A double between 0 and 1 to describe the alpha value for the
	 *            color.
	 * 
	 */
	public static int parseColor(String color, double alpha) {
		// ensure alpha value is between 0 and 1, and convert it to a value
		// between 0 and 255.
		int corrected_alpha = (int) (255 * Math.max(Math.min(alpha, 1), 0));
		// The conversion truncates rather than rounds: 0.2 gives 51, 0.5 gives 127, and 1.0 gives
		// 255.
		return parseColor(color, corrected_alpha);
	}

	/**
	 * Method. Parses a string into a color with the specified alpha value.
	 * 
	 * This method parses the provided color string and returns a color with the
	 * specified alpha. The color parsed from the string is opaque. Sample usage:
	 * 
	 * ColorUtils.parseColor("#808080", 51); // the color "#808080" with an
	 * alpha of 51
	 * 
	 * @param color
	 *            A String representing a color, such as "#ff0000", as accepted
	 *            by Color.parseColor().
	 * 
	 * @param alpha
	 *            An integer between 0 and 255. 0 will return a color that is
	 *            fully transparent, and 255 will return a color that is
	 *            entirely opaque.
	 * 
	 */
	public static int parseColor(String color, int alpha) {
		// Throws IllegalArgumentException for an unrecognized color string. Any alpha inside the
		// string is dropped below.
		int opaque_color = Color.parseColor(color);
		// Alpha is not clamped here, so callers must pass a value from 0 to 255.
		return Color.argb(alpha, Color.red(opaque_color),
				Color.green(opaque_color), Color.blue(opaque_color));
	}

	/**
	 * Method. Returns a color with the same alpha as the given color, but the
	 * RGB values parsed from a string.
	 * 
	 * Sample usage:
	 * 
	 * String jsonHex = "#808080"; ColorUtils.setColor(Color.TRANSPARENT,
	 * jsonHex); // RGB of jsonHex but alpha set to 0
	 * 
	 * @param existingColor
	 *            The color to maintain the alpha of.
	 * 
	 * @param color
	 *            A String representing the new RGB, as accepted by
	 *            Color.parseColor(). The alpha of existingColor is applied to
	 *            it.
	 * 
	 */
	public static int setColor(int existingColor, String color) {
		// For example, existingColor 0x80FFFFFF keeps alpha 0x80 (128) together with the RGB taken
		// from the string.
		return parseColor(color, Color.alpha(existingColor));
	}

	/**
	 * Method. Returns the given color with a new alpha value.
	 * 
	 * Rather than saying Color.argb(255, Color.red(), Color.green(),
	 * Color.blue()), the method lets you give the alpha as 0.0 to 1.0. A value
	 * above 1 is clamped to 1, a value below 0 is clamped to 0, and NaN yields 0.
	 * 
	 * Sample usage:
	 * 
	 * ColorUtils.setAlpha(Color.GRAY, 0.2); // Translucent gray
	 * 
	 * @param existingColor
	 *            The original color to modify the alpha of.
	 * 
	 * @param alpha
	 *            A double between 0 and 1 to describe the alpha value for the
	 *            color.
	 * 
	 */
	public static int setAlpha(int existingColor, double alpha) {
		// ensure alpha value is between 0 and 1, and convert it to a value
		// between 0 and 255.
		int corrected_alpha = (int) (255 * Math.max(Math.min(alpha, 1), 0));
		// Same truncation as parseColor: 0.2 gives alpha 51, and NaN gives 0.
		return Color.argb(corrected_alpha, Color.red(existingColor),
				Color.green(existingColor), Color.blue(existingColor));
	}
}
