/*
 * Base class for operations that download the files listed in one dynamic content item's manifest,
 * passing the item's temp root and root to the file-list base class. The constructor takes the
 * manifest's resource map as the set of sources allowed to download, builds one delivery URL from
 * the manifest href, and flags articles in legacy folio format. shouldDownload filters sources
 * against that map. getOperationProgress sizes progress from the manifest lengths of pending
 * tasks. The prepareAndStartDownload overloads reduce a Resource to its href and md5 and then call
 * the base class with the manifest URL, the content item and its parent collection.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadProgress;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation {

    protected final String _dynamicContentClass;
    protected final Collection _parentCollection;

    /**
     * Null when the content has no manifest, in which case shouldDownload accepts every source.
     */
    protected final Map<String, Resource> _validResources;
    protected final String _dynamicContentId;
    protected final DynamicContent _dynamicContent;
    private final String _manifestDownloadUrl;
    /**
     * True only when the content is an Article in legacy folio format; such operations return no
     * progress object.
     */
    private final boolean _isLegacyArticle;


    public AbstractDynamicContentDownloadOperation(DynamicContent dynamicContent, Collection parentCollection, DownloadTaskProgressListener downloadTaskProgressListener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService, boolean isStateChanging) throws IOException {
        super(isStateChanging, dynamicContent.getTempRoot(), dynamicContent.getRoot(), downloadTaskProgressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();
        _parentCollection = parentCollection;

        final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        _validResources = (manifest == null) ? null : manifest.resources;
        // Built once and passed as the URL argument of every base-class prepareAndStartDownload
        // call this class makes.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());

        boolean isLegacyArticle = false;
        if (dynamicContent instanceof Article) {
            Article realArticle = (Article)_dynamicContent;
            isLegacyArticle = realArticle.isLegacyFolioFormat();
        }

        _isLegacyArticle = isLegacyArticle;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Legacy folio articles get null here, so they report no byte-based progress.
        if (!_isLegacyArticle) {
            // maxFileSize is the total length of the manifest resources matching the pending downloads
            int maxFileSize = 0;

            // look up each pending download's source in the manifest and add its length to maxFileSize
            for (DpsDownloadTask task : pendingDownloads.values()) {
                // Tasks missing from the inherited task-to-source map are skipped and add nothing.
                // For example, pending sources whose manifest lengths are 100 and 250, plus one
                // source not in the manifest, give a maximum of 350 and one warning.
                String source = _taskToSourceMap.get(task);
                if (source != null) {
                    Resource resource = _validResources.get(source);
                    if (resource != null) {
                        maxFileSize += resource.length;
                    } else {
                        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                    }
                }
            }

            return new FileListDownloadProgress(maxFileSize);
        } else {
            return null;
        }
    }

    /**
     * A null resource returns null without preparing anything; otherwise the resource's href and
     * md5 are used.
     */
    protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean start, boolean isThumbnailDownload) throws IOException {
        return (resource == null) ? null : prepareAndStartDownload(resource.href, resource.md5, start, isThumbnailDownload);
    }

    /**
     * A null source path returns null; otherwise every download is tied to this content item and
     * its parent collection.
     */
    protected final DpsDownloadTask prepareAndStartDownload(String sourceFilePath, String md5, boolean start, boolean isThumbnailDownload) throws IOException {
        return (sourceFilePath == null) ? null : prepareAndStartDownload(_manifestDownloadUrl, sourceFilePath, md5, start, _dynamicContent, _parentCollection, isThumbnailDownload);
    }

    @Override
    protected boolean shouldDownload(String source) {
        // With no manifest every source passes; with one, only sources that are keys of the
        // resource map pass.
        return (_validResources == null || _validResources.containsKey(source));
    }

    @Override
    public String getThreadDescription() {
        // The content id serves as the description of the thread that runs this operation.
        return _dynamicContent.getId();
    }

}
