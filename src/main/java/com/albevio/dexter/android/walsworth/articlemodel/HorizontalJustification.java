/*
 * Maps horizontal justification keywords to constants. toString returns the keyword, and
 * fromString matches it exactly and case-sensitively against any CharSequence, throwing
 * IllegalArgumentException for null or unknown text.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

public enum HorizontalJustification {

	LEFT("left"),	
	RIGHT("right"),
	CENTER("center");

	private String _name;
	
	private HorizontalJustification(String name) {
		this._name = name;
	}
	
    public String toString() {
		return this._name;
	}

	public static HorizontalJustification fromString(CharSequence value) {
		if (value != null) {
		    for (HorizontalJustification hj : HorizontalJustification.values()) {
		        if (hj.toString().contentEquals(value))
		            return hj;
		    }
		}

	    throw new IllegalArgumentException("Unknown justification value");
	}
}
