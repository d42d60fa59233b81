package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

/**
 * This is a base class for Asset types within an article.
 */
public abstract class Asset {
    public Uri uri;
    public String source;
    public Dimension size;
    
    public Asset(Uri uri, String source, Dimension size) {
        // The assert only runs when assertions are enabled; otherwise a null uri is accepted.
        assert uri != null;
        this.uri = uri;
        this.source = source;
        this.size = size;
    }
}
