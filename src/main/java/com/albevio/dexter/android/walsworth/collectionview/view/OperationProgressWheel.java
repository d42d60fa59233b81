/*
 * A progress wheel that follows one Operation's progress. It hands the reading and scheduling of
 * progress to an OperationProgressHandler subclass, whose work is posted to the UI thread through
 * ThreadUtils. setOperation moves the progress and state handlers from the old operation to the
 * new one and requests a first update. That first value is applied without animation, and later
 * values animate. The wheel also takes its bar color, rim color and alpha from a chrome style.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationProgressHandler;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel implements ChromeView {
    @Inject
    ThreadUtils _threadUtils;

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    private Operation<OperationProgress> _operation;

    // Whenever an Operation reference is swapped in, this flag is set to true and the next call to setProgress will actually do a 
    // setImmediateProgress (disabling animation).
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);

    /**
     * A null operation only detaches the handlers: no update is requested, so this method leaves
     * the displayed progress as it was.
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
            // Set before the update is requested, so the handler's first setProgress jumps
            // straight to the new operation's value instead of animating from the previous one.
            _needsImmediateProgressUpdate.set(true);

            // force a first pass or add to queue
            _progressChangeHandler.setNeedsProgressUpdate();
        }
    }

    private final OperationProgressHandler _progressChangeHandler = new OperationProgressHandler() {
        @Override
        protected Operation<OperationProgress> getOperation() {
            return _operation;
        }

        @Override
        protected void setProgress(float progress) {
            // Consumes the one-shot flag: the first value after a swap is set at once, and the
            // values after it animate.
            if (_needsImmediateProgressUpdate.getAndSet(false)) {
                OperationProgressWheel.this.setImmediateProgress(progress);
            } else {
                OperationProgressWheel.this.setProgress(progress);
            }
        }

        @Override
        protected void postRunnable(Runnable r) {
            // Handler work is posted to the UI thread with no delay.
            _threadUtils.postOnUiThread(r, 0, false);
        }

        @Override
        protected boolean isDeterminate() {
            return OperationProgressWheel.this.isDeterminate();
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Completion triggers one more update, so the final state is shown even if no last
            // progress signal arrives.
            if (operation.isDone()) {
                _progressChangeHandler.setNeedsProgressUpdate();
            }
        }
    };

    // ChromeView...
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // A null style, or a null field within it, leaves that part of the current look unchanged.
        if (ccsd != null) {
            if (ccsd.primaryColor != null) {
                super.setBarColor(ccsd.primaryColor);
            }

            if (ccsd.secondaryColor != null) {
                super.setRimColor(ccsd.secondaryColor);
            }

            if (ccsd.primaryOpacity != null) {
                super.setAlpha(ccsd.primaryOpacity);
            }
        }
    }
}
