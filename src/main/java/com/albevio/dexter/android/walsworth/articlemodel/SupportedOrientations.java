/*
 * Maps rotation keywords to constants whose keywords differ from their names: NONE is "never" and
 * BOTH is "always". fromString ignores case, so "Portrait" gives PORTRAIT_ONLY, while "none" or
 * null throws IllegalArgumentException.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Enum to represent if, and how, an article is allowed to rotate
 */
public enum SupportedOrientations {

    NONE("never"),    
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;
    
    private SupportedOrientations(String name) {
        this._name = name;
    }
    
    public String toString() {
        return this._name;
    }

    public static SupportedOrientations fromString(String value) {
        if (value != null) {
            for (SupportedOrientations type : SupportedOrientations.values()) {
                if (value.equalsIgnoreCase(type.toString()))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }
}
