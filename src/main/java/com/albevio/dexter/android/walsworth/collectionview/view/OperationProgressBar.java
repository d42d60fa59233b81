/*
 * A progress bar bound to one Operation at a time that shows its progress as a percentage. The
 * progress and state-change signals only set a flag and post one update runnable to the UI thread.
 * The AtomicBoolean keeps at most one update queued however often signals fire, and the runnable
 * reads the current operation when it runs.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {
    @Inject
    ThreadUtils _threadUtils;

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    private Operation<OperationProgress> _operation;

    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    /**
     * Synchronized so that handler swaps cannot interleave; the old operation's handlers are
     * removed before the new ones are added, and an update is queued even for null, which hides
     * the bar.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }

        // force a first pass or add to queue
        _progressChangeHandler.onDispatch(_operation);
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag first lets a signal that arrives during this update queue another
            // one.
            if (_needsProgressUpdate.getAndSet(false)) {
                Operation<OperationProgress> op = _operation;

                if ((op != null) && !op.isDone()) {
                    final OperationProgress progress = op.getProgress();

                    // Example: a getProgressPercent of 0.456 gives 45.6 and rounds to 46; null
                    // progress or 0 makes the bar indeterminate, and 100 or more hides it.
                    final int progressPercent = (progress == null)
                        ? 0
                        : (int) Math.round(progress.getProgressPercent() * 100d);

                    setIndeterminate(progressPercent == 0);
                    setVisibility(progressPercent >= 100 ? INVISIBLE : VISIBLE);
                    setProgress(progressPercent);
                } else {
                    // Hidden when no operation is set or the operation is done.
                    setVisibility(INVISIBLE);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if (!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only the move to done needs an update here; progress changes arrive through the
            // other handler.
            if (operation.isDone() && !_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };
}
