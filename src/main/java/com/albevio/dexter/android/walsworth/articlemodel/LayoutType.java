/*
 * Maps the vertical and horizontal layout keywords to constants. Unlike the justification enums,
 * fromString ignores case, so "Vertical" works, while null or unknown values throw
 * IllegalArgumentException.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

public enum LayoutType {
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");

	private String _name;
	
	private LayoutType(String name) {
		this._name = name;
	}
	
    public String toString() {
		return this._name;
	}

	public static LayoutType fromString(String value) {
		if (value != null) {
		    for (LayoutType type : LayoutType.values()) {
		        if(value.equalsIgnoreCase(type.toString()))
		            return type;
		    }
		}

	    throw new IllegalArgumentException("Unknown layout");
	}
}
