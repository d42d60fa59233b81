package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Both name and value are held as strings and start null.
 */
public final class SetPropertyOverlayAction extends OverlayAction {
    /**
     * The property's name
     */
    public String propertyName;
    
    /**
     * The property's value
     */
    public String propertyValue;
}
