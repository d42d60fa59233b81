/*
 * Glide model that pairs a downsampled URL with its content element and optional parent
 * collection, so DpsContentElementFetcher can look for a pinned file before downloading. The URL
 * passed to super, and so the normal cache key and toStringUrl, is the downsampled one; the
 * original URL only supplies a fallback key.
 */
package com.albevio.dexter.android.walsworth.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;

public class DpsGlideUrl extends GlideUrl{
    private final ContentElement _contentElement;
    private final FilteredCollection _parentCollection;
    private final String _originalUrl;
    private final String _downSampledUrl;

    public DpsGlideUrl(ContentElement contentElement, FilteredCollection parentCollection, String downSampledUrl,
                       String originalUrl){
        super(downSampledUrl);
        _contentElement = contentElement;
        _parentCollection = parentCollection;
        _originalUrl = originalUrl;
        _downSampledUrl = downSampledUrl;
    }

    public ContentElement getContentElement(){
        return _contentElement;
    }

    public FilteredCollection getParentCollection(){
        return _parentCollection;
    }

    /**
     * Builds a throwaway GlideUrl so the fallback key is derived the same way as the primary one;
     * returns null when no original URL was given.
     */
    public String getOriginalCacheKey(){
        String retval = null;

        if(_originalUrl != null){
            GlideUrl originalUrl = new GlideUrl(_originalUrl);
            retval = originalUrl.getCacheKey();
        }

        return retval;
    }

    @Override
    public String toStringUrl() {
        return _downSampledUrl;
    }
}
