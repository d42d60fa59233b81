/*
 * Produces a bitmap for a raster asset by decoding the file at the asset's URI path with the
 * injected BitmapFactory. The task scheduler is only passed to the superclass.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;
import com.albevio.dexter.android.walsworth.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler, BitmapFactory bitmapFactory) {
        super(taskScheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Only the path part of the URI is used, so the scheme and any query are ignored. The
        // result is whatever decodeFile returns.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        // Identifies the renderer by its class name and the asset URI.
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
