/*
 * Downloads every resource file listed in a shared resource's parsed manifest, using the
 * FileListDownloadOperation machinery. Before queueing downloads, it looks up other stored
 * versions of the same shared resource and copies files whose md5 matches. Each prior version is
 * blocked from purging while it is read. Every queued resource is recorded in _validResources
 * under its trimmed source path, and getOperationProgress() uses that map to total the expected
 * bytes. On success the JSON_RESOURCES part is flagged and persisted. The operation can be neither
 * cancelled nor paused, and _purgeManager comes from the injector.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.articlemodel.parser.ArticleReaderException;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadProgress;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

/**
 * Download the primary assets for a shared resource
 */
public class SharedResourceDownloadOperation extends FileListDownloadOperation
{
    /**
     * These helpers are used only to reload a prior version's manifest.json when it is not already
     * in memory.
     */
    private final DatabaseUtils _databaseUtils;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    @Inject PurgeManager _purgeManager;

    private final SharedResource _sharedResource;
    private final String _sharedResourceId;
    /**
     * Maps a trimmed source path to its manifest Resource. It is filled in startDownloads() and
     * read in getOperationProgress() to find each pending file's length.
     */
    private final Map<String, Resource> _validResources = new HashMap<>();

    public SharedResourceDownloadOperation(
        SharedResource sharedResource,
        DownloadTaskProgressListener progressListener,
        DpsDownloadManager downloadManager,
        BackgroundExecutor operationExecutor,
        ThreadUtils threadUtils,
        SettingsService settingsService,
        DatabaseUtils databaseUtils,
        FileUtils fileUtils,
        StreamFactory streamFactory,
        ManifestJsonReader manifestJsonReader)
        throws IOException
    {
        // The shared resource's temp root and final root are passed to the base download operation
        // together with the download services.
        super(
            true,
            sharedResource.getTempRoot(),
            sharedResource.getRoot(),
            progressListener,
            downloadManager,
            threadUtils,
            operationExecutor,
            settingsService);

        // Can't cancel
        this._isCancelable = false;

        // Can't pause
        this._isPausable = false;

        this._databaseUtils = databaseUtils;
        this._fileUtils = fileUtils;
        this._streamFactory = streamFactory;
        this._manifestJsonReader = manifestJsonReader;

        this._sharedResource = sharedResource;
        // The id is cached once and used by every log line and by getThreadDescription().
        this._sharedResourceId = sharedResource.getId();
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", this._sharedResourceId);
        super.doWork();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return this._sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException, ArticleReaderException, SQLException
    {
        DpsLog.d(
            DpsLogCategory.SHARED_RESOURCE,
            "Initializing download for shared resource: %s",
            this._sharedResourceId);

        // An installed shared resource returns before any copy or download is queued, so no files
        // are added.
        if (this._sharedResource.isInstalled())
        {
            DpsLog.d(
                DpsLogCategory.SHARED_RESOURCE,
                "Shared resource is already installed. Returning immediately: %s",
                this._sharedResourceId);
            return;
        }

        String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        // Assuming each resource href starts with this root: a root of "r/" has length 2, giving a
        // trim of 1, and the href "r/a.png" then trims to "/a.png", keeping the leading slash.
        int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
        // The current manifest must already be parsed. This is why the operation list runs the
        // parse step first.
        Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

        // search for any other versions of the shared resource
        List<SharedResource> priorSharedResources =
            _databaseUtils.getOtherVersionSharedResources(_sharedResource);

        // if we find any, then copy over matching resources that are already downloaded
        if (priorSharedResources != null && !priorSharedResources.isEmpty())
        {
            DpsLog.d(
                DpsLogCategory.SHARED_RESOURCE,
                "Found %d prior versions of the shared resource to copy files from: %s",
                priorSharedResources.size(),
                this._sharedResourceId);

            // Set once any prior version contributed a file. It is accumulated with |= across all
            // versions.
            boolean wasFileCopied = false;

            // for each prior version
            for (SharedResource priorSharedResource : priorSharedResources)
            {
                // block purge and unblock when we're done with this version below
                this._purgeManager.registerPurgeBlocker(priorSharedResource, this, false);

                // The finally block always undoes the purge block registered above, even when
                // copying from this version throws.
                try
                {
                    // if it has something downloaded
                    if (priorSharedResource.isDownloaded(SharedResource.DownloadPart.JSON))
                    {
                        DpsLog.v(
                            DpsLogCategory.SHARED_RESOURCE,
                            "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s",
                            priorSharedResource.getLocalStorageId(),
                            this._sharedResource.getLocalStorageId());

                        // if not loaded, parse the manifest json of the prior shared resource
                        ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();
                        // A prior version whose manifest is not loaded has its manifest.json
                        // reparsed from that version's root directory.
                        if (priorDescriptor == null)
                        {
                            String basePath = priorSharedResource.getRoot().getAbsolutePath();

                            DpsLog.d(
                                DpsLogCategory.SHARED_RESOURCE,
                                "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"",
                                priorSharedResource.getId(),
                                basePath);

                            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
                            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
                            priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
                        }

                        // map the prior resources by md5
                        HashMap<String, Resource> priorResourceMap = new HashMap<>();
                        for (Resource priorResource : priorDescriptor.resources.values())
                        {
                            // Keyed by md5, so when two prior resources share a checksum, the
                            // later one replaces the earlier.
                            priorResourceMap.put(priorResource.md5, priorResource);
                        }

                        // The same length-minus-one trim rule is applied to the prior version's
                        // own href, so source and destination paths line up.
                        int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;

                        // copy the files from the prior version to the current version
                        wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(
                            priorSharedResource,
                            priorResourceMap,
                            hrefSourceFrontTrim,
                            _sharedResource,
                            resources,
                            hrefDestinationFrontTrim);
                    }
                }
                catch (Exception e)
                {
                    // Catch exceptions so the remaining versions are still processed
                    DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
                }
                finally
                {
                    // unblock purge for this shared resource
                    this._purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
                }
            }

            // The purgeable size is recalculated once after all versions are processed, and only
            // if at least one file was copied.
            if (wasFileCopied)
            {
                this._purgeManager.updatePurgeableSize(_sharedResource);
            }
        }
        else
        {
            DpsLog.d(
                DpsLogCategory.SHARED_RESOURCE,
                "Couldn't find any prior versions of the shared resource to copy files from: %s",
                this._sharedResourceId);
        }

        // Polling the queue returns resources in their natural Comparable order. Iterating the
        // queue directly would not guarantee that order.
        PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);

        // Add resources for shared resource
        Resource resource = prioritizedResources.poll();
        while (resource != null)
        {
            // The full URL is built from the untrimmed href, while the trimmed path becomes both
            // the download source and the _validResources key.
            String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);

            // remove the delivery service resource root from the url
            String source = resource.href.substring(hrefDestinationFrontTrim);

            // Keep track of valid resources
            this._validResources.put(source, resource);

            // start the download
            this.prepareAndStartDownload(
                sharedResourceUrl,
                this._sharedResource.getTempRoot(),
                this._sharedResource.getRoot(),
                source,
                resource.md5,
                true,
                this._sharedResource,
                null,
                false);

            // The loop ends when poll() returns null on the emptied queue.
            resource = prioritizedResources.poll();
        }
    }

    @Override
    protected boolean shouldDownload(String source)
    {
        // Download all for shared resources
        return true;
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(
            DpsLogCategory.SHARED_RESOURCE,
            "Cancelling download for shared resource: %s",
            this._sharedResourceId);
        // Logs the request, then leaves the result to the base class.
        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.d(
            DpsLogCategory.SHARED_RESOURCE,
            "Pausing download for shared resource: %s",
            this._sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.d(
            DpsLogCategory.SHARED_RESOURCE,
            "Resuming download for shared resource: %s",
            this._sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess()
    {
        // Mark shared resource as done with resources
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);

        // A persist failure is only logged. The in-memory flag stays set and success is still
        // reported.
        try
        {
            _sharedResource.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(
                DpsLogCategory.SHARED_RESOURCE,
                e,
                "Failed to persist resources download flag for shared resource: %s",
                _sharedResourceId);
        }

        DpsLog.d(
            DpsLogCategory.SHARED_RESOURCE,
            "Successful download for shared resource: %s",
            _sharedResourceId);
    }

    @Override
    protected void onOperationFailure()
    {
        // Nothing is reset on failure. The failure is only logged at warning level.
        DpsLog.w(
            DpsLogCategory.SHARED_RESOURCE,
            "Failed download for shared resource: %s",
            _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingTaskList)
    {
        // Sums the manifest lengths of the pending tasks. For example, two tasks whose sources map
        // to lengths 100 and 250 give 350, and a task with an unknown source adds 0.
        int maxProgress = 0;

        for (DpsDownloadTask task : pendingTaskList.values())
        {
            // Found the download, grab source path of download
            String source = _taskToSourceMap.get(task);
            if (source != null)
            {
                // Look for the file size in the manifest resource list
                Resource resource = _validResources.get(source);
                if (resource != null)
                {
                    maxProgress += resource.length;
                }
                else
                {
                    DpsLog.w(
                        DpsLogCategory.SHARED_RESOURCE,
                        "Failed to find a matching resource in the manifest resource list. "
                            + "This resource will not contribute to maximum download progress. %s",
                        source);
                }
            }
        }

        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription()
    {
        return this._sharedResourceId;
    }
}
