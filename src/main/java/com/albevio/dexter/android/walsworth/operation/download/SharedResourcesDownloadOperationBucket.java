/*
 * Runs one shared-resource download for each resource in the supplied list that is not installed
 * yet. getItems wraps each resource in a bucket item: the item's check asks whether the resource
 * is installed, and its submit builds and starts that resource's download operation list through
 * the injected factory. The success and failure hooks are empty and no initial progress is
 * supplied. _operationFactory is set by field injection after construction, so items must not be
 * submitted before injection.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadProgress;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {

    /**
     * The constructor keeps the reference it is given, so the bucket sees the same list object as
     * the caller.
     */
    private final List<SharedResource> _sharedResources;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final DynamicContent _dynamicContent;

    /**
     * Package-visible so the generated adapter can assign it; it stays null until members are
     * injected.
     */
    @Inject OperationFactory _operationFactory;

    private final Collection _collection;

    public SharedResourcesDownloadOperationBucket(Collection collection,
                                                  DynamicContent dynamicContent,
                                                  List<SharedResource> sharedResources,
                                                  FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResources = sharedResources;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        List<OperationBucketItem> sharedResourceItems = new ArrayList<OperationBucketItem>();
        // The loop variable is final so each anonymous item captures its own resource.
        for (final SharedResource sharedResource : _sharedResources) {
            OperationBucketItem item = new OperationBucketItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Installed resources are skipped, so an all-installed list submits nothing.
                    return !sharedResource.isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) throws Exception {
                    // Passes the listener given to the bucket's constructor; the
                    // downloadProgressListener parameter is not used.
                    Operation operation = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent, sharedResource, _progressListener);
                    operation.start();
                    return operation;
                }
            };
            sharedResourceItems.add(item);
        }

        // Copies the items into an array in list order; an empty resource list yields a
        // zero-length array.
        OperationBucketItem[] items = new OperationBucketItem[sharedResourceItems.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = sharedResourceItems.get(i);
        }

        return items;
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // No initial progress is provided for the bucket.
        return null;
    }

    @Override
    public String getThreadDescription() {
        // The owning dynamic content's id names this bucket's thread.
        return _dynamicContent.getId();
    }
}
