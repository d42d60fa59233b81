/*
 * Prepares the shared resources one dynamic content needs, as four operation-list items in a fixed
 * array: download the manifest JSON, parse it, download shared resources that are not installed,
 * and record the shared resources on the content. Each item decides through
 * needsToPerformOperation whether to run. Sideloaded content skips every item, and prefetch skips
 * the last two. The third item's check does more than decide: it fills _sharedResources and
 * _sharedResourcesToDownload and registers a purge blocker for each chosen resource.
 * triggerCompletion releases those blockers.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationList extends OperationList {
    /**
     * Filled by the generated adapter after construction; all four are null until then.
     */
    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject NetworkUtils _networkUtils;

    private final DynamicContent _dynamicContent;
    /**
     * When true, only the manifest download and parse items can run.
     */
    private final boolean _isPrefetch;
    private final CollectionElement _collectionElement;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    /**
     * Every chosen resource, installed or not; guarded by its own monitor.
     */
    private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
    /**
     * The chosen resources that still need installing; this is the list handed to the download
     * bucket.
     */
    private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();

    public SharedResourcesDownloadOperationList(DynamicContent dynamicContent,
                                                CollectionElement collectionElement,
                                                FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                                boolean isPrefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestJsonDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Skipped for sideloaded content and for content whose SHARED_RESOURCE_OBJECTS
                // part is already marked downloaded.
                return !_dynamicContent.isSideloaded() && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation operation = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent, _collectionElement.getCollection());
                operation.start();
                return operation;
            }
        };

        OperationListItem manifestJsonParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                if (_dynamicContent.isSideloaded()) {
                    return false;
                }

                // Parses when no manifest is stored yet, or when the stored map and the content's
                // shared-resource list differ in size, e.g. 3 vs 2; with equal sizes, e.g. 3 and
                // 3, the utility decides whether to try an update.
                boolean shouldPerformOperation = true;
                if (_dynamicContent.getManifestJson() != null) {
                    if (_dynamicContent.getManifestJson().sharedResourcesMap.size() == _dynamicContent.getSharedResources().size()) {
                        shouldPerformOperation = _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
                    }
                }
                return shouldPerformOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                // The parse operation is fetched or created through the content and resumed, not
                // started.
                Operation operation = _dynamicContent.getOrCreateManifestJsonParseOperation(_collectionElement);
                operation.resume();
                return operation;
            }
        };

        OperationListItem sharedResourceDownloads = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Prefetch never downloads shared resources, so both lists stay empty and no purge
                // blockers are registered.
                if (_dynamicContent.isSideloaded() || _isPrefetch) {
                    return false;
                }

                boolean hasDownloads = false;
                // Read once before the loop so every resource is chosen under the same
                // connectivity answer.
                final boolean isOnline = _networkUtils.isOnline();
                // use _sharedResources's monitor; that's the list, and therefore the reference,
                // that's being returned
                synchronized(_sharedResources) {
                    // Expects a parsed manifest; if getManifestJson() returns null this throws
                    // NullPointerException.
                    for (DynamicContentSharedResource contentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                        UnversionedReference<SharedResource> sharedResourceReference = contentSharedResource.getSharedResource();
                        SharedResource current = sharedResourceReference.getCurrent();
                        SharedResource latest = sharedResourceReference.getLatest();

                        // Latest is the default: online it is chosen even when not installed;
                        // offline with latest missing and current installed, current is chosen;
                        // offline with neither installed, latest is chosen and queued.
                        SharedResource sharedResourceToInstall = latest;
                        // if we're not online and only the current version is installed,
                        // keep using the current version
                        if (!isOnline && !latest.isInstalled() && current.isInstalled()) {
                            sharedResourceToInstall = current;
                        }


                        // block purges until the shared resources are released in triggerCompletion()
                        _purgeManager.registerPurgeBlocker(sharedResourceToInstall, SharedResourcesDownloadOperationList.this, false);

                        // Only uninstalled choices are queued for download.
                        if (!sharedResourceToInstall.isInstalled()) {
                            _sharedResourcesToDownload.add(sharedResourceToInstall);
                        }
                        // Installed choices are recorded too, so their purge blockers are released
                        // on completion.
                        _sharedResources.add(sharedResourceToInstall);
                    }

                    // True only if at least one chosen resource still needs installing.
                    if (!_sharedResourcesToDownload.isEmpty()) {
                        hasDownloads = true;
                    }
                }

                return hasDownloads;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                // The bucket gets the download list filled during this item's check.
                Operation operation = _operationFactory.createSharedResourcesDownloadOperationBucket(
                        _collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload, _progressListener);
                operation.start();
                return operation;
            }
        };

        OperationListItem setSharedResources = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                if (_dynamicContent.isSideloaded() || _isPrefetch) {
                    return false;
                }
                // Runs only while the content's SHARED_RESOURCE_OBJECTS part is not yet marked
                // downloaded.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation operation = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
                operation.start();
                return operation;
            }
        };

        // Array order: download, parse, resource downloads, record on content.
        OperationListItem[] operations = {
                manifestJsonDownload,
                manifestJsonParse,
                sharedResourceDownloads,
                setSharedResources
        };

        return operations;
    }

    public List<SharedResource> getSharedResources() {
        synchronized(_sharedResources) {
            // The lock covers only reading the reference; the caller receives the live list, not a
            // copy, and holds no lock while using it.
            return _sharedResources;
        }
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        try {
            // The finally block releases the purge blockers even if the base completion throws.
            super.triggerCompletion();
        }
        finally {
            synchronized(_sharedResources) {
                for (SharedResource sharedResource : _sharedResources) {
                    // Unregisters with the same owner used at registration, one call per recorded
                    // resource.
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // The dynamic content's id names this operation's thread.
        return _dynamicContent.getId();
    }
}
