/*
 * Supplies Glide with a fetcher for DpsGlideUrl models. The Factory, registered by DpsGlideModule,
 * builds this loader, and each request gets a new DpsContentElementFetcher.
 */
package com.albevio.dexter.android.walsworth.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {
    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {
        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        // Creates a fresh fetcher per request because the fetcher holds per-load streams; the
        // requested width and height are not used.
        return new DpsContentElementFetcher(model);
    }
}
