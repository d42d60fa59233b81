package com.albevio.dexter.android.walsworth.articlemodel;

public final class NextStateOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
	/**
	 * Flag indicating the direction to move to the next state in the list
	 * If set to true, moves to the next forward state
	 * If set to false, moves to the previous state
	 */
	public boolean isForwardDirection;
	
	/**
	 * isForwardDirection has no default; every instance must choose it here.
	 */
	public NextStateOverlayAction(boolean isForwardDirection) {
		this.isForwardDirection = isForwardDirection;
	}
}
