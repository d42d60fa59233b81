package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * stopAtEnd defaults to false; target and loopCount come from the base classes.
 */
public final class StartOverlayAction extends OverlayAction {
	/**
	 * Flag to indicate whether to start a timed animation from the end point and continue running backwards
	 * Will not start if set to false and the timed animation is at the end
	 */
	public boolean stopAtEnd = false;
}
