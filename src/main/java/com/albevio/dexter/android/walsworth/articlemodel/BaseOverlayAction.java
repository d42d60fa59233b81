package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Base of single actions and action groups; every action starts with a loopCount of one.
 */
public abstract class BaseOverlayAction {
	/**
	 * The number of times to repeat the action (eg: the overlay will be shown/played this many times).
	 * Set to 0 to repeat the action infinitely. Will not be checked if set to negative.
	 */
	public int loopCount = 1;
}
