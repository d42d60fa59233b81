/*
 * Asset subtype adding nothing; the constructor forwards all three values to Asset.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

public class RasterAsset extends Asset {
    public RasterAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
