package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadProgress;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/*
 * Downloads and parses a piece of dynamic content together with the shared resources
 * referenced by its manifest. The shared resources are blocked from purging until the
 * bucket completes.
 */
public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {
  /**
   * Constructor values are fixed for the bucket's lifetime and are read by both items built in
   * getItems().
   */
  private final DynamicContent _dynamicContent;
  private final CollectionElement _collectionElement;
  private final boolean _isPrefetch;
  @Inject OperationFactory _operationFactory;
  @Inject PurgeManager _purgeManager;
  @Inject SharedResourceUtils _sharedResourceUtils;

  public DynamicContentDownloadAndParseOperationBucket(CollectionElement collectionElement,
                                                       DynamicContent dynamicContent,
                                                       boolean isPrefetch)
  {
    _collectionElement = collectionElement;
    _dynamicContent = dynamicContent;
    _isPrefetch = isPrefetch;
  }

  @Override
  protected OperationBucketItem[] getItems() {
    OperationBucketItem downloadAndParse = new OperationBucketItem()
    {
      @Override
      public boolean needsToPerformOperation() {
        // The content item runs unless the content is both installed and parsed.
        return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
      }

      @Override
      public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener downloadTaskCompleteListener)
          throws Exception
      {
        // Start up the download and parse operation list
        Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent, _collectionElement, downloadTaskCompleteListener, _isPrefetch);
        op.start();
        return op;
      }
    };


    /** Downloads the shared resources referenced by the dynamic content's manifest.
     */
    OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem()
    {
      // Runs when the shared-resources operation list reports its work done. It repoints the
      // manifest entries, then records the returned resources and moves this bucket's purge
      // blockers onto them.
      private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>()
      {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
          // we need to update the associated ManifestJsonDescriptor to point to the new shared resources.
          ManifestJsonDescriptor manifestJsonDescriptor = _dynamicContent.getManifestJson();
          if(manifestJsonDescriptor != null) {
            // The null check above guards only this loop. The later cast and map update run even
            // when there is no manifest.
            for (DynamicContentSharedResource dynamicContentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values())
            {
              SharedResource sharedResource = dynamicContentSharedResource.getSharedResource().getLatest();
              // Only entries whose latest version exists and is installed are updated. Others keep
              // their current reference.
              if (sharedResource != null && sharedResource.isInstalled())
              {
                dynamicContentSharedResource.getSharedResource().update(false);
              }
            }
          }

          // Assumes the dispatching operation is a SharedResourcesDownloadOperationList. Any other
          // operation type throws ClassCastException.
          List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) operation).getSharedResources();
          synchronized (_sharedResources)
          {
            for (SharedResource sharedResource : sharedResources)
            {
              SharedResource previousSharedResource = _sharedResources.put(sharedResource.getEntityId(), sharedResource);
              // The new instance is registered before the replaced one is released, so this bucket
              // keeps a blocker on the entity throughout the swap.
              _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);
              // Release only when put() displaced a different instance. A first-time key, or the
              // same instance again, has nothing to drop.
              if(previousSharedResource != null && previousSharedResource != sharedResource) {
                _purgeManager.unregisterPurgeBlocker(previousSharedResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
              }
            }
          }
        }
      };

      // Besides answering, this fills _sharedResources and _resourcesToDownload and registers
      // purge blockers. It does none of that when it returns early for a stale manifest or a
      // prefetch.
      @Override
      public boolean needsToPerformOperation()
      {
        // Four cases here...
        // 1. We are not looking at a 'fresh' manifest, we need to run to update it
        // 2. We have a 'fresh' manifest and we are prefetching, nothing to do
        // 3. We have a 'fresh' manifest and we do not need to download!
        // 4. We have a 'fresh' manifest and we need to download!

        // If we are not looking at a 'fresh' manifest then the operation needs to run to update it.
        if(_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent))
        {
          return true;
        }

        // If we are prefetching and this manifest is already up to date then clearly this work is already done!
        if(_isPrefetch)
        {
          return false;
        }

        // Look at all Shared Resources and collect the ones that are not installed yet.
        synchronized (_sharedResources) {
          // Reaching here means the manifest was judged fresh, and getManifestJson() is
          // dereferenced without a null check.
          for (DynamicContentSharedResource dynamicContentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
            UnversionedReference<SharedResource> sharedResourceReference = dynamicContentSharedResource.getSharedResource();
            SharedResource sharedResource = sharedResourceReference.getLatest();
            // Every referenced resource is blocked, installed or not, so installed ones survive
            // purging while this bucket runs. triggerCompletion() releases them.
            _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);

            boolean unzipNeedsInstall = !sharedResource.isInstalled();
            if (unzipNeedsInstall) {
              _resourcesToDownload.add(sharedResource);
            }
            _sharedResources.put(sharedResource.getEntityId(), sharedResource);
          }
          // False when every resource is already installed, or when the manifest lists none.
          return !_resourcesToDownload.isEmpty();
        }
      }

      @Override
      public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener downloadTaskCompleteListener)
          throws Exception
      {
        // Start up the download and parse shared resources operation list
        OperationList opl = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent, _collectionElement, downloadTaskCompleteListener, _isPrefetch);
        // The handler is attached before start() so a work-done dispatch during or right after
        // start is not missed.
        opl.getWorkDoneSignal().add(_workDoneHandler);
        opl.start();
        return opl;
      }
    };

    return new OperationBucketItem[] { downloadAndParse, sharedResourceDownloadAndParse };
  }

  private final List<SharedResource> _resourcesToDownload = new ArrayList<SharedResource>();
  private final Map<String,SharedResource> _sharedResources = new HashMap<>();

  @Override
  protected FileListDownloadProgress getInitialDownloadProgress() {
    return null;
  }

  @Override
  protected void onOperationSuccess() {
  }

  @Override
  protected void onOperationFailure() {
  }

  /**
   * Returns the live map, not a copy. The lock covers only the read of the field, so callers
   * iterating it while the bucket runs need to hold the map's lock themselves.
   */
  public Map<String, SharedResource> getSharedResources()
  {
    synchronized (_sharedResources){
      return _sharedResources;
    }
  }

  /** This is special only in we need to decrement our purgeBlockers back to 0 refs
   *
   * @throws OperationException {@inheritDoc}
   */
  @Override
  protected void triggerCompletion() throws OperationException
  {
    // The finally block releases every blocker this bucket registered, even if completion throws.
    try{
      super.triggerCompletion();
    } finally {
      // Release the purge blockers of all shared resources...
      synchronized (_sharedResources){
        for (SharedResource sharedResource : _sharedResources.values()) {
          _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
        }
      }
    }
  }

  @Override
  public String getThreadDescription() {
    return _dynamicContent.getId();
  }
}
