/*
 * Prepares one dynamic content in two steps: an update operation list, then a
 * DynamicContentDownloadAndParseOperationBucket for its content and shared resources. Each step's
 * check decides whether it runs. Its submit method builds the operation through the injected
 * OperationFactory and starts it. The constructor does not set the injected fields, so injection
 * must happen before getItems is used.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

public class DynamicContentUpdateAndDownloadOperationList extends OperationList {
  @Inject OperationFactory _operationFactory;
  @Inject ArticleViewUtils _articleViewUtils;

  private final Collection _collection;
  private final CollectionElement _collectionElement;
  private final DynamicContent _dynamicContent;
  private final boolean _isPrefetch;

  public DynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch)
  {
    _collection = collection;
    _collectionElement = collectionElement;
    _dynamicContent = dynamicContent;
    _isPrefetch = isPrefetch;
  }

  @Override
  protected OperationListItem[] getItems() {
    OperationListItem update = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation() {
        // Shell content always updates. A non-shell Article updates only when ArticleViewUtils
        // says so, and any other non-shell type never does.
        return _dynamicContent.isShell() || (_dynamicContent instanceof Article && _articleViewUtils.needsUpdateOperation((Article)_dynamicContent, _collection));
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
        Operation<OperationProgress> op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
        op.start();
        return op;
      }
    };

    OperationListItem downloadAndParse = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation() {
        // Non-prefetch runs ignore entitlement at this point.
        if (_isPrefetch && !_dynamicContent.isEntitled())
          return false; // Prefetch skips content the user is not entitled to.

        // Content that is not both installed and parsed always needs the operation.
        boolean result = true;
        // Installed and parsed content still needs the operation if any shared resource should be updated or is not installed.
        if (_dynamicContent.isInstalled() && _dynamicContent.isParsed()) {
          List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();
          // For example, installed and parsed content with an empty shared-resource list returns
          // false, while one resource that should auto-update makes it return true.
          result = false;
          for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
            // Checks the current version of each resource, and the loop stops at the first one
            // that needs work.
            if (contentSharedResource.getSharedResource().shouldTryAutoUpdate() || !contentSharedResource.getSharedResource().getCurrent().isInstalled()) {
              result = true;
              break;
            }
          }
        }
        return result;
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
        // The prefetch flag is forwarded so that the bucket can skip the shared-resource download
        // when the manifest is already fresh.
        Operation<OperationProgress> op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
        op.start();
        return op;
      }
    };

    return new OperationListItem[] { update, downloadAndParse };
  }
}
