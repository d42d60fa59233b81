/*
 * Two screen orientations whose toString returns the capitalised label held in the field, for
 * example "Portrait" for PORTRAIT.
 */
package com.albevio.dexter.android.walsworth.model.enums;

public enum Orientation {
    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape");

    String _orientation;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    @Override
    public String toString() {
        return _orientation;
    }
}
