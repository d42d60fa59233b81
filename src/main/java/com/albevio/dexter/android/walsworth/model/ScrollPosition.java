/*
 * Serializable scroll position whose subclasses must define equality, validity and comparison of
 * their interval index windows.
 */
package com.albevio.dexter.android.walsworth.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable {

	private static final long serialVersionUID = 4329997409106173755L;
	
	@Override
	public abstract boolean equals(Object o);
	
	public abstract boolean equalsIntervalIndexWindow( ScrollPosition other );
	
	public abstract boolean isValid();
	
}
