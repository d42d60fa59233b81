package com.albevio.dexter.android.walsworth.chrome;

import java.util.Map;

/**
 * Generic descriptor class for storing themes. Designed to be instantiated by
 * json-based definitions.
 * 
 * @see ChromeStyleDescriptor
 */
public class ChromeThemeDescriptor {

	/**
	 * Public, non-final fields for the json mapper to fill; each stays null unless the definition
	 * sets it.
	 */
	public String name;

	public Map<String, String> hudVisiblity;

	public String signInVisibility;

	public String menuVisibility;

	public Map<String, Map<String, String>> views;

	public Map<String, ChromeStyleDescriptor> styles;

	public Object pinchZoom;

}
