/*
 * OperationBucket that pins one filtered collection for offline use through three operations built
 * by the injected OperationFactory: its browse page, its dynamic banners and its articles.
 * getItems describes each step as an item that decides whether it is needed and, when submitted,
 * creates and starts its operation. Only the articles operation feeds progress back to the bucket,
 * through a shared signal handler.
 */
package com.albevio.dexter.android.walsworth.operation.collection;

import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadProgress;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket {

    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    /**
     * The handler is one field-held instance, and only the articles operation registers it. Bucket
     * progress therefore reflects article downloads only. The cast assumes that operation's
     * progress is an OperationProgress.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {
        @Override
        public void onDispatch(Operation operation) {
            updateProgress((OperationProgress) operation.getProgress());
        }
    };

    public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
        this._collectionElement = collectionElement;
        this._collection = collection;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        OperationBucketItem downloadBrowsePage = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // The browse page step is skipped when the collection already reports its
                // BROWSE_PAGE part as downloaded. The banner and article steps always report that
                // they are needed.
                return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                // The listener argument is ignored by all three items; none of them pass it to
                // their operation.
                Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                // Each item starts its operation before returning it, so the bucket receives an
                // operation that is already running.
                op.start();
                return op;
            }
        };
        OperationBucketItem downloadDynamicBanners = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);
                op.start();
                return op;
            }
        };
        OperationBucketItem downloadArticles = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                // The progress handler is added before start, so no progress signal from the start
                // of the run is missed.
                op.getProgressSignal().add(_progressHandler);
                op.start();
                return op;
            }
        };

        // The array order is browse page, then dynamic banners, then articles.
        return new OperationBucketItem[]{downloadBrowsePage, downloadDynamicBanners, downloadArticles};
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }


    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returns null, so this bucket supplies no starting progress value of its own.
        return null;
    }

    @Override
    public String getThreadDescription() {
        // Uses the filtered collection's id as the thread description.
        return _collection.getId();
    }
}
