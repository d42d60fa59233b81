/*
 * Connects Glide's GlideUrl loading to DpsOkHttpFetcher. The factory hands out a new loader on
 * each build, and the loader creates a fresh fetcher for every load, because a fetcher keeps the
 * stream, body and call of one request; the requested width and height are not used.
 */
package com.albevio.dexter.android.walsworth.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Glide model loader that fetches GlideUrls through the app's OkHttp client.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
            // Do nothing: the client belongs to the application graph.
        }
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new DpsOkHttpFetcher(model);
    }
}
