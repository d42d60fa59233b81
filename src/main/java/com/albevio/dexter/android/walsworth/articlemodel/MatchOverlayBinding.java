package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * A binding which will set one property value if the other property value matches a given value
 */
public class MatchOverlayBinding implements IOverlayBinding {

    /**
     * The target overlay for which to set the property value
     */
    public String target;
    
    /**
     * The id of the target overlay to match
     */
    public String attributeToMatch;
    
    /**
     * The value of the target overlay's property to match
     */
    public String valueToMatch;
    
    /**
     * The name of the property to set on this overlay
     */
    public String attributeToSet;
    
    /**
     * The value to give to the property if the value to match is a match
     */
    public String valueToSetIfMatch;
    
    /**
     * The value to give to the property if the value to match is a mismatch
     */
    public String valueToSetIfNoMatch;
}
