/*
 * Fills a dynamic content's shared-resource list from the shared-resource entries in its parsed
 * manifest. It marks the SHARED_RESOURCE_OBJECTS part as downloaded and persists the content. When
 * that part is already flagged, doWork() does nothing, so running it again is harmless.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

import java.util.ArrayList;

/**
 * Set the shared resources of a dynamic content from the shared resources listed in its manifest
 */
public class SetSharedResourcesOperation extends Operation<OperationProgress>
{
    private final DynamicContent _dynamicContent;

    public SetSharedResourcesOperation(DynamicContent dynamicContent)
    {
        super(true);
        // The operation may be cancelled while it is queued or running.
        this._isCancelable = true;
        this._dynamicContent = dynamicContent;
    }

    @Override
    public void doWork() throws Throwable
    {
        // If already downloaded, do nothing
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS))
        {
            DpsLog.d(
                DpsLogCategory.SHARED_RESOURCE,
                "Beginning set shared resource operation for content %s",
                _dynamicContent.getId());

            // The manifest must already be parsed. Its shared-resource map values are copied into
            // a new ArrayList so the stored list does not depend on the map's live values view.
            _dynamicContent.setSharedResources(
                this._key,
                new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
            // The flag is set before persist() so the saved record includes it. A later run then
            // skips the work.
            _dynamicContent.setDownloaded(this._key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            _dynamicContent.persist();

            DpsLog.d(
                DpsLogCategory.SHARED_RESOURCE,
                "Completed set shared resource operation for content %s",
                _dynamicContent.getId());
        }
    }

    @Override
    public String getThreadDescription()
    {
        // Threads running this operation are labelled with the content id.
        return _dynamicContent.getId();
    }
}
