/*
 * Overlay describing a link target and its up and down state images, each kept both as a source
 * string and a Uri; confirmation and in-app opening default off.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    public Uri uri;
    public String uriDescription;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public String upStateAssetSource;
    public Uri upStateAssetUri;
    public String downStateAssetSource;
    public Uri downStateAssetUri;
    
    public HyperlinkOverlay(String id) {
        super(id);
    }
}
