/*
 * Maps access-level text to the three constants and back, reading input case-insensitively and
 * writing it out in lower case.
 */
package com.albevio.dexter.android.walsworth.model.enums;

public enum AccessState {
    FREE,
    METERED,
    PROTECTED;

    public static AccessState parse(String state) {
        if (state != null) {
            // Lower-casing first makes "Metered" or "METERED" parse as METERED; null or any other
            // text falls through to null.
            String lcState = state.toLowerCase();
            if (lcState.equals("free")) {
                return FREE;
            } else if (lcState.equals("metered")) {
                return METERED;
            } else if (lcState.equals("protected")) {
                return PROTECTED;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this == FREE ? "free" : this == METERED ? "metered" : this == PROTECTED ? "protected" : null;
    }
}
