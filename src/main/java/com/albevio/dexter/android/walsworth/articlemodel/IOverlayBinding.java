package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Binding between an event and an action
 */
public interface IOverlayBinding {
	
}
