package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Defines a three state button
 */
public class ButtonOverlay extends BindableOverlay {
    /**
     * Image asset for the normal state. All four state assets start null, and the state transition
     * defaults to 500 ms.
     */
    public Asset normalAsset;
    
    /**
     * Image asset to display when the button is hovered over or tapped
     */
    public Asset downAsset;
    
    /**
     * Image asset to display when the button is currently selected
     */
    public Asset selectedAsset;
    
    /**
     * Image asset to display when the button is currently not available
     */
    public Asset disabledAsset;
    
    /**
     * The duration (in milliseconds) of the swap transition between button states
     */
    public int stateTransitionDuration = 500;
    
    public ButtonOverlay(String id) {
        super(id);
    }
}
