package com.albevio.dexter.android.walsworth.content;

/**
 * Implemented by objects that react as soon as the current screen is entered or exited.
 */
public interface OnImmediateScreenChangeListener {
    
    /**
     * Notification fired when the current screen is entered.
     * Keep this call cheap or else you impact the responsiveness of your app
     */
    void onImmediateScreenEnter();
    
    /**
     * Notification fired when the current screen is exited. Keep this call cheap or else you impact the responsiveness of your app 
     */
    void onImmediateScreenExit();
}
