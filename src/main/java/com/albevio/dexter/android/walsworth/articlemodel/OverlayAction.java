package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Abstract class which represents an action
 */
public abstract class OverlayAction extends BaseOverlayAction {
	/**
	 * Single actions carry a target; action groups have no target of their own.
	 */
	public String target;
}
