package com.albevio.dexter.android.walsworth.webview;

/**
 * Which side takes gesture events first; UNKNOWN until that is decided.
 */
public enum GestureTarget {
    // A webview has priority in receiving gesture events
    WEBVIEW,
    
    // The standard overlay view has priority in receiving gesture events
    CENTRAL,
    
    // The gesture target is not determined
    UNKNOWN,
}
