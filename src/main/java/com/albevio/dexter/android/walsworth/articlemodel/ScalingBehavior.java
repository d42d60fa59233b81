/*
 * Maps the isomorphic, anisomorphic and none scaling keywords to constants. fromString compares
 * case-sensitively against any CharSequence through contentEquals, so "None" throws
 * IllegalArgumentException, as do null and unknown values.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

public enum ScalingBehavior {

    ISOMORPHIC("isomorphic"),
    
    ANISOMORPHIC("anisomorphic"),
    
    NONE("none");

    private String _name;
    
    private ScalingBehavior(String name) {
        this._name = name;
    }
    
    public String toString() {
        return this._name;
    }

    public static ScalingBehavior fromString(CharSequence value) {
        if (value != null) {
            for (ScalingBehavior type : ScalingBehavior.values()) {
                if (type.toString().contentEquals(value))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
