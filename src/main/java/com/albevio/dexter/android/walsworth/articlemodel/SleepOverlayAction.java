package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Defaults to 0 ms; the value is in milliseconds, so 1500 means 1.5 seconds.
 */
public final class SleepOverlayAction extends OverlayAction {
	
	/**
	 * Time to sleep in milliseconds
	 */
	public int timeInMs = 0;
}
