/*
 * Maps the top, bottom and center keywords to constants, mirroring HorizontalJustification.
 * fromString takes any CharSequence and compares case-sensitively with contentEquals, so "Top",
 * null or unknown text throws IllegalArgumentException.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

public enum VerticalJustification {

    TOP("top"),    
    BOTTOM("bottom"),
    CENTER("center");

    private String _name;
    
    private VerticalJustification(String name) {
        this._name = name;
    }
    
    public String toString() {
        return this._name;
    }

    public static VerticalJustification fromString(CharSequence value) {
        if (value != null) {
            for (VerticalJustification vj : VerticalJustification.values()) {
                if (vj.toString().contentEquals(value))
                    return vj;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
