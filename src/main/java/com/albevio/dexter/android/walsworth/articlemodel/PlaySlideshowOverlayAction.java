package com.albevio.dexter.android.walsworth.articlemodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
	
	/**
	 * Flag to indicate whether to stop at the end of the list when using a toggle
	 */
	public boolean stopAtEnd = false;

	/**
	 * Milliseconds between displaying images
	 */
	public int delayInMs = 2000;
	
	/**
	 * Flag to indicate whether to play forwards or backwards through the list
	 */
	public boolean reverseDirection = false;
	
	/**
	 * Flag indicating that the slideshow should be started or stopped
	 */
	public boolean toggle = false;
	
	/**
	 * Defaults to 0. delayInMs defaults to 2000, so images change every two seconds.
	 */
	public int stateTransitionDurationInMs = 0;
}
