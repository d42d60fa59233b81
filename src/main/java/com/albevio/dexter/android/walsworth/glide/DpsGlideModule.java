/*
 * Configures Glide for the app. applyOptions sets the decode format and a disk cache in a
 * DpsDiskCache folder. registerComponents routes GlideUrl models through the OkHttp loader and
 * DpsGlideUrl models through DpsContentElementLoader.
 */
package com.albevio.dexter.android.walsworth.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.albevio.dexter.android.walsworth.MainApplication;

import java.io.File;
import java.io.InputStream;

/**
 * Module glide objects.
 */
public class DpsGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // Prefers external cache storage and falls back to the internal cache directory
                // when getExternalCacheDir returns null, as it does when external storage is
                // unavailable.
                File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = MainApplication.getAppContext().getCacheDir();
                }

                File cacheLocation = new File(cacheDir, "DpsDiskCache");
                cacheLocation.mkdirs();

                // The size limit is 1024 * 1024 * 250 = 262,144,000 bytes, that is 250 MiB.
                return DpsDiskLruCacheWrapper.get(cacheLocation, 1024 * 1024 * 250);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        //Register the DPS content element loader
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
