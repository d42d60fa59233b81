/*
 * Holds what one article download needs: the article, its collection element, the task type and
 * the operation that does the work, which ArticleDownloadFutureTask reads to run and label its
 * task. viewableIndex is the only field that can change after construction and is volatile, so an
 * update on one thread is seen by a task reading it on another.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.signal.Signal;

class ArticleDownloadRequest {
    public final Article article;
    public final CollectionElement collectionElement;
    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final Operation<OperationProgress> operation;

    /**
     * Shown in the task label after the chunk id as "chunk.index".
     */
    public volatile int viewableIndex;

    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, int viewableIndex, Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.viewableIndex = viewableIndex;
        this.operation = operation;
    }

    public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> handler) {
        // A second call throws even if it passes the same handler; a call with null leaves the
        // field unset, so a later call is still allowed.
        if (stateChangedHandler != null) {
            throw new IllegalStateException("Only set the state changed handler once");
        }

        stateChangedHandler = handler;
    }

}
