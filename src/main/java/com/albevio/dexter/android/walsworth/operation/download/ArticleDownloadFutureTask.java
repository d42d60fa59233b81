/*
 * Runnable future for one article download request: running it resumes the request's operation,
 * blocks until that operation completes, and yields the operation as the result. A FutureTask runs
 * only once, so clone makes a new task around the same request so it can be submitted again.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {

    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
        super(callable);
        this.request = request;
    }

    @Override
    public String toString() {
        // Produces a label such as "[article:A, articleIndex:C.I, type:ARTICLE]", made from the
        // article id, the element's chunk id, the viewable index and the type.
        return "[article:" + request.article.getId() + ", articleIndex:" + request.collectionElement.getChunkId() + "." + request.viewableIndex + ", type:" + request.type + "]";
    }

    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        ArticleDownloadFutureTask task = null;

        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
            @Override
            public Operation<OperationProgress> call() throws Exception {
                try {
                    // start the operation and block until it completes
                    request.operation.resume();
                    // Blocks the running thread until the operation finishes.
                    request.operation.waitForCompletion();
                }
                catch (InterruptedException e) {

                }

                // Returned even after an interrupt, so a caller may get an operation that has not
                // finished.
                return request.operation;
            }
        };

        task = new ArticleDownloadFutureTask(request, callable);

        return task;
    }

    /**
     * Returns a new task for the same request.
     *
     * @return ArticleDownloadFutureTask
     */
	@Override
	public ArticleDownloadFutureTask clone() {
        // The new task shares the request, and so the same operation object, with this one.
        return create(request);
	}

    public enum DownloadTaskType { ARTICLE }
}
