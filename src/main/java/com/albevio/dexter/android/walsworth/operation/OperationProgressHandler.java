package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.signal.Signal;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coalesces bursts of dispatches into a single posted update.
 */
public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>> {
    /** Set while a progress update is pending; cleared by _updateProgressRunnable when it runs. */
    private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    @Override
    public void onDispatch(Operation<OperationProgress> data) {
        /* Only post the runnable if no update is already pending */
        if (!_needsProgressUpdate.getAndSet(true)) {
            postRunnable(_updateProgressRunnable);
        }
    }

    /**
     * Posts even when an update is already pending. The extra run finds the flag cleared and does
     * nothing.
     */
    public void setNeedsProgressUpdate() {
        _needsProgressUpdate.set(true);
        postRunnable(_updateProgressRunnable);
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        // Synchronized so that two posted runs do not interleave.
        public synchronized void run() {
            if ( _needsProgressUpdate.getAndSet(false)) {
                Operation<OperationProgress> operation = getOperation();
                if ( operation != null) {
                    float progress = 0;

                    // If this is a completed operation, draw a full progress circle.
                    if ( operation.getState() == OperationState.COMPLETED && isDeterminate()) {
                        progress = 1;
                    // Still going: use its progress if it has any
                    } else if ( operation.isActive()) {
                        OperationProgress operationProgress = operation.getProgress();
                        if ( operationProgress == null) {
                            // -1 means unknown. setProgress is never called with a negative value,
                            // so the display keeps its last value.
                            progress = -1;
                        } else {
                            progress = (float) operationProgress.getProgressPercent();
                        }
                    } else {
                        progress = -1;
                    }

                    if ( progress >= 0 ) {
                        setProgress(progress);
                    }
                }
            }
        }
    };

    protected abstract Operation<OperationProgress> getOperation();
    protected abstract void setProgress(float progress);
    protected abstract void postRunnable(Runnable runnable);

    /**
     * Override to return false so that completion does not force a full display.
     */
    protected boolean isDeterminate() {
        return true;
    }
}
