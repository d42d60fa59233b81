/*
 * Gathers and fetches the thumbnail images a collection's browse page shows. doWork protects the
 * collection from purging and records DOWNLOAD_INITIATED. Then, for the layout's background image
 * when used and for each collection element not hidden from the browse page, it builds a delivery
 * URL and derives a file name from its Glide cache key. It either copies the image out of the
 * Glide disk cache or queues a DownloadRequest. After queuing it defers to
 * FileListDownloadOperation.doWork, and startDownloads starts every queued request. On success the
 * BROWSE_PAGE part is recorded and the collection persisted; on failure the result is only logged.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.glide.DpsDiskLruCacheWrapper;
import com.albevio.dexter.android.walsworth.glide.DpsGlideUrl;
import com.albevio.dexter.android.walsworth.glide.DpsOriginalKey;
import com.albevio.dexter.android.walsworth.glide.DpsSafeKeyGenerator;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

    /**
     * Static, so one monitor serializes directory creation across every instance of this
     * operation.
     */
    private static final Object DIRECTORY_LOCK_FINAL = new Object();

    private final FilteredCollection _collection;

    private final String _collectionId;

    /**
     * Downloads collected in {@link #doWork()} and started in
     * {@link #startDownloads()}.
     */
    private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<>();

    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    @Inject
    PurgeManager _purgeManager;

    private final DeviceUtils _deviceUtils;

    public PinCollectionBrowsePageOperation(final FilteredCollection collection,
            final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener,
            final DpsDownloadManager downloadingManager, final BackgroundExecutor backgroundExecutor,
            final ThreadUtils threadUtils, final SettingsService settingsService,
            final DeviceUtils deviceUtils) throws IOException {
        // Temp and destination roots come from the collection, the same roots each DownloadRequest
        // carries.
        super(true, collection.getTempRoot(), collection.getRoot(), downloadTaskProgressListener,
                downloadingManager, threadUtils, backgroundExecutor, settingsService);
        _collection = collection;
        _collectionId = _collection.getId();
        _deviceUtils = deviceUtils;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);

        for (final DownloadRequest downloadRequest : _downloadRequests) {
            DpsLog.v(DpsLogCategory.PINNING, "%s: initiate download %s",
                    PinCollectionBrowsePageOperation.class.getSimpleName(), downloadRequest.url);
            prepareAndStartDownload(downloadRequest.url, downloadRequest.tempRoot, downloadRequest.destRoot,
                    downloadRequest.fileName, null, true, downloadRequest.entity, _collection, true);
        }
    }

    @Override
    protected boolean shouldDownload(final String sourceFile) {
        return true;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);

        // The collection is registered as a purge blocker for itself before any file is written
        // into its root.
        _purgeManager.registerPurgeBlocker(_collection, _collection, true);

        // mark the download as initiated
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);

        // Persisted at once so the initiated flag is stored before any request is queued; a
        // persist failure propagates out of doWork.
        _collection.persist();

        String url;
        DpsGlideUrl dpsGlideUrl;
        String fileName;

        DpsOriginalKey dpsOriginalKey;

        // download the background image if one exists

        final Layout layout = _collection.getLayout();

        // Nothing is queued for the background when the layout does not use one or the collection
        // has no background href.
        if (layout.useBackgroundImage() && null != _collection.getBackgroundHref()) {

            // we lookup the fully-qualified URL because cached Glide files will
            // not match otherwise

            url = _settingsService.createDeliveryUrl(_collection.getId(), _collection
                    .getDynamicThumbnailHref().getDefaultHref());

            dpsGlideUrl = new DpsGlideUrl(_collection, null, url, null);
            // The same key drives both the disk-cache lookup and, through the safe key generator,
            // the file name, so a copied image and a downloaded one land at the same path under
            // the collection root.
            dpsOriginalKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());

            fileName = _safeKeyGenerator.getSafeKey(dpsOriginalKey);

            // A request is queued only when copying from the Glide cache did not succeed.
            if (!getImageFromGlide(dpsOriginalKey, fileName)) {
                /*
                 * the file doesn't currently exist
                 */
                final DownloadRequest downloadRequest = new DownloadRequest();
                downloadRequest.entity = _collection;
                downloadRequest.url = url;
                downloadRequest.tempRoot = _collection.getTempRoot();
                downloadRequest.destRoot = _collection.getRoot();
                downloadRequest.fileName = fileName;

                _downloadRequests.add(downloadRequest);
            }
        }

        // Maps a card template index to its distilled form for this screen, or null when none
        // exists. SparseArray.get also returns null for an index never put, so both cases fall
        // back to the default href below.
        final SparseArray<DistilledCardTemplate> indexToDistilledTemplate = new SparseArray<>();

        final CardMatrix cardMatrix = _collection.getMatrix();

        for (final LayoutCardTemplate layoutCardTemplate : _collection.getLayout().getCardTemplates()) {
            final CardTemplate cardTemplate = layoutCardTemplate.getCardTemplate();

            // Distillation is judged against the device's usable screen dimensions, so the sizes
            // depend on the device running the pin.
            if (cardTemplate.hasDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions())) {
                indexToDistilledTemplate.put(
                        cardTemplate.getIndex(),
                        cardTemplate.getDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions()));
            } else {
                indexToDistilledTemplate.put(cardTemplate.getIndex(), null);
            }
        }

        final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();

        for (final ISignalingPagedChunk chunk : chunks) {
            final List<CollectionElement> elements = chunk.getElementsClone();

            for (final CollectionElement collectionElement : elements) {

                checkForInterruption();

                final ContentElement contentElement = collectionElement.getContentElement();

                // Non-article elements are always included; articles are included only when not
                // hidden from the browse page.
                if (!(contentElement instanceof Article) || !((Article) contentElement).hideFromBrowsePage()) {

                    // we lookup the fully-qualified URL because cached Glide
                    // files
                    // will not match otherwise

                    final DistilledCardTemplate distilledCardTemplate = indexToDistilledTemplate
                            .get(collectionElement.getCardTemplate().getIndex());

                    if (null != distilledCardTemplate) {
                        // Thumbnail size comes from the distilled template's image width and
                        // height together with the device image size percent.
                        url = _settingsService.createDeliveryUrl(
                                contentElement.getId(),
                                contentElement.getDynamicThumbnailHref().getHrefForSize(
                                        distilledCardTemplate.image.width,
                                        distilledCardTemplate.image.height, _deviceUtils.getImageSizePercent()));
                    } else {
                        // no distilled template, use the default href
                        url = _settingsService.createDeliveryUrl(contentElement.getId(),
                                contentElement.getDynamicThumbnailHref().getDefaultHref());
                    }

                    dpsGlideUrl = new DpsGlideUrl(contentElement, _collection, url, null);
                    dpsOriginalKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());

                    fileName = _safeKeyGenerator.getSafeKey(dpsOriginalKey);

                    if (!getImageFromGlide(dpsOriginalKey, fileName)) {

                        /*
                         * the file doesn't currently exist
                         */
                        final DownloadRequest downloadRequest = new DownloadRequest();
                        // The element itself, not the collection, is the entity attached to its
                        // download.
                        downloadRequest.entity = contentElement;
                        downloadRequest.url = url;
                        downloadRequest.tempRoot = _collection.getTempRoot();
                        downloadRequest.destRoot = _collection.getRoot();
                        downloadRequest.fileName = fileName;

                        _downloadRequests.add(downloadRequest);
                    }
                }
            }
        }

        // Called only after every request is collected, so _downloadRequests is complete before
        // the parent's work starts.
        super.doWork();
    }

    @Override
    public boolean cancel() {

        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);

        // Logs, then delegates, with no further cleanup.
        final boolean wasCancelled = super.cancel();

        return wasCancelled;
    }

    @Override
    public boolean pause() {

        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);

        return super.pause();
    }

    @Override
    public boolean resume() {

        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);

        final boolean wasResumed = super.resume();

        return wasResumed;
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);
        // A persist failure is logged and not rethrown, so success handling finishes either way.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
        try {
            _collection.persist();

        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
        }
    }

    @Override
    protected void onOperationFailure() {

        DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);

    }

    @Override
    protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads) {
        return null;
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    /**
     * Returns true only when the Glide disk cache wrapper exists, holds the key, and the file was
     * copied to fileName under the collection root. Any exception, including a failed copy, yields
     * false, so the caller queues a download instead.
     */
    private boolean getImageFromGlide(final DpsOriginalKey dpsOriginalKey, final String fileName) {
        boolean status = false;
        try {

            File diskCacheFile = null;

            if (DpsDiskLruCacheWrapper.get() != null) {
                diskCacheFile = DpsDiskLruCacheWrapper.get().get(dpsOriginalKey);
            }

            if (null != diskCacheFile) {
                final File destFile = new File(_collection.getRoot(), fileName);

                synchronized (DIRECTORY_LOCK_FINAL) {
                    // Parent directories are created under the shared lock before the copy.
                    destFile.getParentFile().mkdirs();
                }

                Files.copy(diskCacheFile, destFile);

                // Set only after the copy succeeds, so an exception during copying leaves it
                // false.
                status = true;

                DpsLog.v(DpsLogCategory.BROWSE_PAGE_DOWNLOAD,
                        "%s: retrieved from Glide %s", PinCollectionBrowsePageOperation.class.getSimpleName(),
                        dpsOriginalKey);
            }

            return status;

        } catch (final Exception e) {
            // fail silently and just perform the download
        }
        return status;
    }

    /**
     * Holds one queued download: filled in doWork and read by startDownloads.
     */
    private class DownloadRequest {
        public Entity entity;

        public String url;

        public File tempRoot;

        public File destRoot;

        public String fileName;

    }
}
