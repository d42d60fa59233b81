package com.albevio.dexter.android.walsworth.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains logic for an interactive overlay element
 */
public abstract class BindableOverlay extends Overlay {
	
	/**
	 * Bindings between events and actions within this group
	 */
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
	
	/**
	 * The bindings list is final and starts empty; callers add to it rather than replace it.
	 */
	public BindableOverlay(String id) {
		super(id);
	}
}
