/*
 * Asset subtype with no fields of its own, forwarding all values to Asset.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
    public HtmlAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
