package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Action that moves its target to the state named here.
 */
public final class ChangeStateOverlayAction extends OverlayAction {
	
	/**
	 * The target state to move to
	 */
	public String state;
}
