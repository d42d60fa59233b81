/*
 * Singleton that picks a renderer by asset type. A PdfAsset gets a PdfAssetRenderer on the PDF
 * scheduler, and a RasterAsset gets a RasterAssetRenderer on the raster scheduler. Both schedulers
 * are built over the one injected BackgroundExecutor. The other collaborators are field-injected
 * after construction, so the renderer methods and logResourceInformation rely on injection having
 * finished.
 */
package com.albevio.dexter.android.walsworth.content;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.pdf.PdfLibrary;
import com.albevio.dexter.android.walsworth.pdf.PdfManager;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.PrioritizedTaskScheduler;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {
    @Inject
    PdfManager _pdfManager;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FileUtils _fileUtils;

    // Separate schedulers for PDF and raster renderers
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;
    private final BackgroundExecutor _executor;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // Every PDF renderer from this factory shares this scheduler, and every raster renderer
        // shares the other one.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    /**
     * Any other asset type throws IllegalArgumentException. A null asset fails both instanceof
     * checks, so asset.getClass() throws NullPointerException instead.
     */
    public AbstractRenderer rendererForAsset(Asset asset) {
        final AbstractRenderer abstractRenderer;
        if (asset instanceof PdfAsset) {
            // The default PDF renderer uses stableMemoryUsage false and no sub-page region. Only
            // PDF renderers get the declared size set here.
            abstractRenderer = new PdfAssetRenderer((PdfAsset) asset, _pdfScheduler, _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            // set the declared size as the content size.
            abstractRenderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            abstractRenderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return abstractRenderer;
    }

    /**
     * Lets the caller choose the memory mode and sub-page region, while still using the shared PDF
     * scheduler.
     */
    public AbstractRenderer rendererForPdfAsset(PdfAsset pdfAsset, boolean stableMemoryUsage, Rect subpageRegion) {
        AbstractRenderer pdfAssetRenderer = new PdfAssetRenderer(pdfAsset, _pdfScheduler, _pdfManager, stableMemoryUsage, subpageRegion, _threadUtils, _bitmapFactory, _fileUtils);
        // set the declared size as the content size.
        pdfAssetRenderer.setContentDeclaredSize(pdfAsset.size);
        return pdfAssetRenderer;
    }

    public void logResourceInformation() {
        // Hands resource logging to the PDF library obtained from the injected PdfManager.
        PdfLibrary pdfLibrary =  _pdfManager.getPdfLibrary();
        pdfLibrary.logResourceInformation();
    }

}
