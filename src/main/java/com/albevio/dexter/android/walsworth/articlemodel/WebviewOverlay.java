package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

/**
 * All flags start false except userInteractionEnabled, and uri stays null until assigned.
 */
public class WebviewOverlay extends Overlay {
	public Uri uri;
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false;

	/**
	 * Defines the web view's auto-start delay.
	 * 
	 * Optional and only valid if autoStart is true.
	 */
	public int autoStartDelay = 0;
	
	public WebviewOverlay(String id) {
		super(id);
	}
}
