/*
 * Requests a download for every Article found in a filtered collection's chunks and blocks until
 * each of those downloads is done, reporting progress as they complete. doWork registers a purge
 * blocker per article and queues downloads through its own CollectionDownloadManager while the
 * chunks are blocked. It then sizes a CountDownLatch and a PinOperationProgress to the pending
 * operations and attaches a handler to each operation's removed signal. The handler counts
 * finished operations down on the latch, advances progress on completion, and on any failure sets
 * this operation FAILED. Cancel, pause and resume forward to the download manager once the base
 * class accepts them.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionScrollPositionManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.download.CollectionDownloadManager;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;

    private final String _collectionId;

    private final CollectionDownloadManager _downloadManager;

    @Inject
    PurgeManager _purgeManager;

    /**
     * Maps each queued download operation to its article; the handler removes entries as
     * operations finish. ConcurrentHashMap lets the handler remove entries while doWork iterates
     * the key set during the manual dispatch, without a ConcurrentModificationException.
     */
    private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<>();

    @Inject
    ExceptionUtils _exceptionUtils;

    @Inject
    PinUtils _pinUtils;

    /**
     * Assigned once all downloads are queued and before any handler is attached; volatile so a
     * handler running on another thread sees the assignment.
     */
    private volatile CountDownLatch _latch = null;

    private PinOperationProgress _pinProgress = null;

    /**
     * Makes purgeAndDestroy run at most once across failing downloads, and also serves as the
     * monitor that serializes the failure path.
     */
    private AtomicBoolean _aborted = new AtomicBoolean(false);

    public PinCollectionArticlesOperation(final CollectionElement sourceCollectionElement,
            final FilteredCollection collection,
            final SignalFactory signalFactory) {
        super(false);
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = _collection.getId();

        // Without a source element no scroll manager is made, and null is passed to the download
        // manager.
        CollectionScrollPositionManager scrollManager = null;
        if (null != sourceCollectionElement) {
            scrollManager = new CollectionScrollPositionManager(sourceCollectionElement, collection,
                    CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false);
        }

        _downloadManager = new CollectionDownloadManager(_collection, false, scrollManager, signalFactory);
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    /**
     * Called for each pending operation both from its removed signal and by hand in doWork, so it
     * must tolerate seeing the same finished operation twice.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            final OperationState state = operation.getState();
            switch (state) {
            case CANCELLED:
            case COMPLETED:
            case ACTIVE:
            case PAUSED:
                final Article article = _pendingDownloadOperations.get(operation);
                DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s",
                        state, null != article ? article.getId() : null);
                break;
            case FAILED:
                Throwable throwable = operation.getThrowable();

                // I/O errors are converted first because the abort check below only recognises
                // DistributionException.
                if (throwable instanceof IOException) {
                    throwable = _exceptionUtils.convertIOException((IOException) throwable);
                }

                // Under the lock, the first recoverable failure flips _aborted and tears the
                // manager down, and later ones skip that step. Only the first failure to arrive
                // sets FAILED, so its throwable is the one kept.
                synchronized (_aborted) {
                    if (throwable instanceof DistributionException
                            && _pinUtils.isRecoverableException((DistributionException) throwable)) {
                        final boolean wasAborted = _aborted.getAndSet(true);
                        if (!wasAborted) {
                            _downloadManager.purgeAndDestroy();
                        }
                    }
                    if (PinCollectionArticlesOperation.this.getState() != OperationState.FAILED) {
                        PinCollectionArticlesOperation.this.setState(OperationState.FAILED, throwable);
                    }
                }

                final Article failedArticle = _pendingDownloadOperations.get(operation);
                DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s",
                        state, null != failedArticle ? failedArticle.getId() : null);
                break;
            }

            // A non-null remove counts each operation once: if it finishes between being added to
            // the signal and the manual dispatch, both calls see it done, but only the first
            // removes it, so the latch drops by one.
            if (operation.isDone() && null != _pendingDownloadOperations.remove(operation)) {
                _latch.countDown();

                if (operation.getState() == OperationState.COMPLETED) {
                    // Progress is max minus the remaining latch count, so failed or cancelled
                    // downloads counted earlier are included: with 5 pending, one failure and then
                    // one completion leave count 3 and progress 2.
                    _pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
                    updateProgress(_pinProgress);
                }
            }
        }
    };

    @Override
    protected void doWork() throws Throwable {
        final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();

        // The chunks are blocked while downloads are requested and unblocked only after the latch
        // exists and each handler is attached.
        _downloadManager.addDownloadBlocker(chunks, false);

        for (final ISignalingPagedChunk chunk : chunks) {
            final List<CollectionElement> elements = chunk.getElementsClone();

            // Index among this chunk's viewable elements: it starts at -1 and rises only on
            // viewable ones, so [viewable, hidden, viewable] get 0, 0, 1 and a leading hidden
            // element gets -1.
            int viewableIndex = -1;
            for (final CollectionElement collectionElement : elements) {
                checkForInterruption();

                if (collectionElement.isViewable()) {
                    viewableIndex++;
                }

                final ContentElement contentElement = collectionElement.getContentElement();

                if (contentElement instanceof Article) {
                    final Article article = (Article) contentElement;

                    // The article is protected from purging before its download is requested.
                    _purgeManager.registerPurgeBlocker(article, _collection, true);

                    final Operation articleDownloadOperation = _downloadManager.requestArticleDownload(
                            _collection, collectionElement, article, viewableIndex, true);

                    // If the manager returns the same operation for two articles, the later
                    // article replaces the earlier one and only one latch count is taken.
                    _pendingDownloadOperations.put(articleDownloadOperation, article);
                }
            }
        }

        checkForInterruption();

        // With no articles the count is 0 and await returns at once.
        _latch = new CountDownLatch(_pendingDownloadOperations.size());

        _pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());

        updateProgress(_pinProgress);

        // Dispatch once by hand so operations that already finished are counted.
        for (final Operation pendingOperation : _pendingDownloadOperations.keySet()) {
            pendingOperation.getRemovedSignal().add(_downloadOperationRemovedHandler);
            _downloadOperationRemovedHandler.onDispatch(pendingOperation);
        }

        _downloadManager.removeDownloadBlocker(chunks);

        // Returns only after every queued operation has been counted, even when a failure has
        // already set this operation FAILED.
        _latch.await();
    }

    @Override
    public boolean cancel() {
        boolean wasCancelled = false;
        // The download manager is destroyed only when the base class accepts the cancel.
        if (super.cancel()) {
            _downloadManager.purgeAndDestroy();
            wasCancelled = true;
        }
        return wasCancelled;
    }

    @Override
    public boolean pause() {
        boolean wasPaused = false;
        if (super.pause()) {
            // Pause blocks downloads using this operation as the key; resume removes that same
            // blocker.
            _downloadManager.addDownloadBlocker(this, false);
            wasPaused = true;
        }
        return wasPaused;
    }

    @Override
    public boolean resume() {
        boolean wasResumed = false;
        if (super.resume()) {
            _downloadManager.removeDownloadBlocker(this);
            wasResumed = true;
        }
        return wasResumed;
    }
}
