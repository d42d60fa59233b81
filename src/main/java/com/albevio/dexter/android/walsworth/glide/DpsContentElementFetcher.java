package com.albevio.dexter.android.walsworth.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Supplies image data for a DpsGlideUrl. It prefers a file pinned under a collection's root and
 * falls back to an OkHttp download.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;
    private final DpsGlideUrl _url;

    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    public DpsContentElementFetcher(final DpsGlideUrl url){
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        InputStream retval;

        //Test if a pinned version is available!
        DpsOriginalKey key = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        // The key is built from the URL's cache key with an empty signature, so the pinned file
        // name depends on the URL alone.
        String safeKey = _safeKeyGenerator.getSafeKey(key);

        ContentElement element = _url.getContentElement();
        FilteredCollection filteredCollection = null;

        //Handle the scenario where we want to use the parent of a page for pinning purposes
        FilteredCollection parentCollection = _url.getParentCollection();
        // An explicit parent collection takes precedence over the element itself being a
        // collection.
        if(parentCollection != null){
            filteredCollection = parentCollection;
        }
        //This is the scenario where the content element is a collection so we need to pass
        //this to loadFromPinnedStorage
        else if(element instanceof FilteredCollection){
            filteredCollection = (FilteredCollection) element;
        }

        if(filteredCollection != null){
            File tmpFile = loadFromPinnedStorage(filteredCollection, safeKey);

            //Fall back to the cache key of the original url.
            if(tmpFile == null && _url.getOriginalCacheKey() != null) {
                // The second lookup uses the original URL's cache key, for content pinned under
                // that key rather than the downsampled one.
                DpsOriginalKey origKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                safeKey = _safeKeyGenerator.getSafeKey(origKey);
                tmpFile = loadFromPinnedStorage(filteredCollection, safeKey);
            }

            if(tmpFile != null){
                DpsLog.v(DpsLogCategory.PINNING, "Thumbnail successfully loaded from pinned content");
                // Kept in a field so cleanup can close it.
                _fileInputStream = new FileInputStream(tmpFile);
                retval = _fileInputStream;
            }else {
                _okHttpFetcher = new DpsOkHttpFetcher(_url);
                retval = _okHttpFetcher.loadData(priority);
            }
        }else{
            DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load of %s", element.getId());
            //We get here if the context isn't set properly.
            _okHttpFetcher = new DpsOkHttpFetcher(_url);
            retval = _okHttpFetcher.loadData(priority);
        }

        return retval;
    }

    @Override
    public void cleanup() {

        // Only one of the two sources is set per load. Cleanup handles whichever is present and
        // nulls it, so a repeated call does nothing.
        if(_fileInputStream != null){
            try{
                _fileInputStream.close();
            }catch(IOException ex){
                //If this is thrown we should be able ignore it because we are trying to cleanup anyway
            }
            _fileInputStream = null;
        }

        if(_okHttpFetcher != null){
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // Identity is the downsampled URL's cache key, even when the data came from a pinned file.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
    }

    private File loadFromPinnedStorage(final FilteredCollection filteredCollection, final String key){
        //Returns the pinned file for the key, or null if it doesn't exist.
        File retval = new File(filteredCollection.getRoot(), key);

        if(!retval.exists()){
            retval = null;
        }

        return retval;
    }
}
