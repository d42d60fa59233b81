/*
 * Brings one dynamic content to a usable state in three steps: download its manifest XML, parse
 * that manifest, then download and parse the content itself. getItems hands the base list these
 * steps in that order. Each step has a check that lets it be skipped when its part is already
 * done, and a submit method that asks the OperationFactory for the operation and starts it before
 * returning it. A prefetch run stops after the manifest steps. cancel, pause and resume only log
 * the content's class and id, then defer to OperationList.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList {
  private final DynamicContent _dynamicContent;
  private final CollectionElement _collectionElement;
  private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
  private final boolean _isPrefetch;
  /**
   * Captured at construction so that log lines use the id the list was built for.
   */
  private final String _dynamicContentId;
  /** Simple class name of the dynamic content, used for logging.*/
  private final String _dynamicCardClass;

  private final OperationFactory _operationFactory;

  public DynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent,
                                                     CollectionElement collectionElement,
                                                     FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                                     boolean isPrefetch,
                                                     OperationFactory operationFactory)
  {
    _collectionElement = collectionElement;
    _dynamicContent = dynamicContent;
    // Simple name only, for example "Article" for an Article instance, to keep log lines short.
    _dynamicCardClass = dynamicContent.getClass().getSimpleName();
    _dynamicContentId = dynamicContent.getId();
    _progressListener = progressListener;
    _isPrefetch = isPrefetch;
    _operationFactory = operationFactory;
  }

  @Override
  protected OperationListItem[] getItems() {
    OperationListItem manifestDownload = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation() {
        // Skipped once the MANIFEST_XML part is recorded as downloaded, whatever the state of the
        // other parts.
        return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws IOException, DoubleStartException {
        // Needs a non-null collection element, because its collection is passed to the manifest
        // download.
        Operation<OperationProgress> op = _operationFactory.createManifestXmlDownload(_dynamicContent, _collectionElement.getCollection());
        op.start();
        return op;
      }
    };


    OperationListItem manifestParse = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation() {
        // Parsing runs only while no manifest is loaded, and legacy folio Articles are excluded: a
        // legacy-format Article with a null manifest returns false, while a non-legacy one with a
        // null manifest returns true.
        return _dynamicContent.getManifest() == null && !(_dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat());
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws DoubleStartException {
        Operation<OperationProgress> op = _operationFactory.createManifestXmlParse(_dynamicContent);
        op.start();
        return op;
      }
    };



    OperationListItem articleDownloadAndParse = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation() {
        // Prefetching only handles the manifest, not the content itself.
        return !_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS) || !_dynamicContent.isParsed());
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws IOException, DoubleStartException {
        // The caller's progress listener is passed on so that per-file download progress reaches
        // it.
        Operation<OperationProgress> op = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _collectionElement.getCollection(), _progressListener);
        op.start();
        return op;
      }
    };


    return new OperationListItem[] { manifestDownload, manifestParse, articleDownloadAndParse };
  }

  @Override
  public boolean cancel() {
    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,"Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
    // Returns whatever the base list reports for the cancel.
    return super.cancel();
  }

  @Override
  public boolean pause() {
    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,"Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
    return super.pause();
  }

  @Override
  public boolean resume() {
    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,"Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
    return super.resume();
  }

  @Override
  public String getThreadDescription() {
    // Names the worker thread after the content id.
    return _dynamicContent.getId();
  }
}
