/*
 * Lists the marketplaces known to the model: GOOGLE and NONE.
 */
package com.albevio.dexter.android.walsworth.model.enums;

public enum Marketplace {
    GOOGLE,
    NONE
}
