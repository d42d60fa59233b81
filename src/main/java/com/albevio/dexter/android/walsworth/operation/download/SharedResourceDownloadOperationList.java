/*
 * Builds the three ordered steps that make one shared resource ready: download its JSON, parse the
 * manifest, and download the resource files. Each item checks the shared resource's current state
 * and reports whether its step still needs to run, so finished steps can be skipped.
 * submitOperation() obtains the step's operation from the shared resource and resumes it before
 * returning it. The order matters because the resource download reads the parsed manifest.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

/**
 * Download the shared resource json, parse it, and download the resource files
 */
public class SharedResourceDownloadOperationList extends OperationList
{
    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(
        Collection collection,
        DynamicContent dynamicContent,
        SharedResource sharedResource,
        FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        this._collection = collection;
        this._dynamicContent = dynamicContent;
        this._sharedResource = sharedResource;
        this._progressListener = progressListener;
    }

    @Override
    protected OperationList.OperationListItem[] getItems()
    {
        // JSON Files
        OperationListItem jsonDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // True until the JSON part is flagged as downloaded.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
                // resume() is called before the operation is returned, so it is already running
                // when handed back.
                op.resume();
                return op;
            }
        };

        // JSON parse
        OperationListItem jsonParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // True while no parsed manifest is held in memory.
                return !(_sharedResource.getManifestJson() != null);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };

        // Resource Files
        OperationListItem primaryDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // True until the resource download's success handler flags JSON_RESOURCES.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // Passes the list's progress listener through to the resource file download.
                Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        // Items are returned in dependency order: JSON download, then parse, then resource files.
        return new OperationListItem[] { jsonDownload, jsonParse, primaryDownload };
    }
}
