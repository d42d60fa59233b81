package com.albevio.dexter.android.walsworth.chrome;

/**
 * Generic styling descriptor. A class that contains all of the various style
 * attributes for use across our chromes and themes.
 * <P>
 * Designed to be instantiated by json-based configuration objects, e.g.:
 * 
 * <pre>
 *	"style": {
 *	 	"backgroundColor": "#272825",
 *	 	"fontColor": "#FFFFFF",
 *	 	"backgroundOpacity": 0.7
 *	}
 * </pre>
 * 
 * @see ChromeThemeDescriptor
 */
public class ChromeStyleDescriptor {

	/**
	 * Flag indicating if resolution has been done with concrete values. Used to
	 * simplify re-resolution and better distinguish between a style that was
	 * simply not defined at all vs. tried, but did not resolve to a theme.
	 */
	public boolean isResolved = false;

	/**
	 * Every field is boxed so null can mean "not set"; each consumer checks for null and leaves
	 * the widget's own value in place.
	 */
	public String fontFace;

	public Integer fontSize;

	public Integer backgroundColor;

	public Integer fontColor;

	public Float fontOpacity;

	/**
	 * Opacities go straight to View.setAlpha, so 0 is fully transparent and 1 opaque, and they
	 * fade the whole view, text included.
	 */
	public Float backgroundOpacity;

	public Float hyperlinkFontOpacity;
	
	public Integer hyperlinkFontColor;
	
	public String hyperlinkFontFace;
	
	public Integer primaryColor;

	public Float primaryOpacity;

	public Integer secondaryColor;

	public Float secondaryOpacity;

	public Integer fontColorHighlighted;

	public Float fontOpacityHighlighted;

	public String fontFaceHighlighted;

	public Integer barStyle;
	
	public Integer selectionColor;

	public Float selectionOpacity;
}
