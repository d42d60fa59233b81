package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * Runs its items one after another as child operations. It forwards cancel, pause and resume to
 * the current child and reports that child's progress as its own.
 */
public abstract class OperationList extends Operation<OperationProgress> {
    private Operation<OperationProgress> _currentOperation = null;

    /**
     * The keys are weak, so an entry disappears once its key is no longer strongly held elsewhere.
     * All access goes through the lock on this map.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners
        = new WeakHashMap<Object, OperationChildItemListener>();

    public OperationList() {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    /**
     * A new listener is told the current child's state at once, rather than waiting for the next
     * change. The callback runs outside both locks.
     */
    public void addOperationChildItemListener(Object key, OperationChildItemListener listener) {
        synchronized (_listeners) {
            _listeners.put(key, listener);
        }

        Operation<OperationProgress> operation;
        synchronized (this) {
            operation = _currentOperation;
        }

        if (operation != null) {
            listener.onOperationChildItemStateChange(operation, operation.getState());
        }
    }

    public void removeOperationChildItemListener(Object key) {
        synchronized (_listeners) {
            _listeners.remove(key);
        }
    }

    @Override
    public boolean cancel() {
        // The child is cancelled only if this list accepted the cancel, so a finished list never
        // reaches into a child.
        if (super.cancel()) {
            // Only cancel the current operation if we were able to cancel this one.
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.cancel();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.pause();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.resume();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public abstract class OperationListItem {
        /**
         * Do we need to submit this operation? If not, then ignore it.
         * @return <code>true</code> if we need to submit this operation
         */
        public abstract boolean needsToPerformOperation();

        /**
         * Create an operation to perform on the next item in the list
         * @return The operation to submit
         * @throws Exception Cause the submit to fail by throwing an exception
         */
        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        public void onFailure(Operation operation) throws Exception {
            /* We do nothing by default */
        }

        public boolean isFailureTerminal() {
            /* By default a failure kills the items list */
            return true;
        }
    }

    @Override
    public void doWork() throws Throwable {
        OperationListItem[] operationItems = getItems();

        for (OperationListItem item : operationItems) {
            if (item != null) {
                if (item.needsToPerformOperation()) {
                    // Checked before submitting, so an interruption stops the list without
                    // creating another child.
                    checkForInterruption();

                    Operation<OperationProgress> nextOperation = item.submitOperation();

                    // store so that we can pause this one if requested
                    synchronized (this) {
                        // This second check holds the same lock that cancel() takes. Either
                        // cancel() sees the new child, or this check throws and the child is
                        // cancelled here.
                        try {
                            checkForInterruption();
                        } catch (CancellationException e) {
                            // because nextOperation isn't set to _currentOperation, the parent won't be cancel()'d
                            // this was not desired here, so we cancel the nextOperation here and propagate the exception
                            if (nextOperation != null) {
                                nextOperation.cancel();
                            }
                            throw e;
                        }

                        _currentOperation = nextOperation;
                    }

                    // submitOperation may return null, in which case the item is skipped.
                    if (_currentOperation != null) {
                        // We have to do this because the operation might have already completed (if it was already submitted)
                        _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
                        // The handler is invoked by hand once after subscribing, so a state
                        // already reached before subscription is still reported.
                        _stateChangeHandler.onDispatch(_currentOperation);

                        // We have to do this because the operation might have already completed (if it was already submitted)
                        _currentOperation.getProgressSignal().add(_progressChangeHandler);
                        _progressChangeHandler.onDispatch(_currentOperation);

                        _currentOperation.waitForCompletion();

                        _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
                        _currentOperation.getProgressSignal().remove(_progressChangeHandler);
                        // Passing null clears the reported progress between children.
                        _progressChangeHandler.onDispatch(null);

                        // allow subclass to determine whether or not we should stop submitting new operations from list
                        if (_currentOperation.getState() == OperationState.FAILED) {
                            // onFailure runs before terminality is checked. A non-terminal failure
                            // moves on to the next item.
                            item.onFailure(_currentOperation);

                            if (item.isFailureTerminal()) {
                                if (_currentOperation.getThrowable() != null) {
                                    // The child's throwable is rethrown from doWork. If there is
                                    // none, this list is marked FAILED directly.
                                    throw _currentOperation.getThrowable();
                                } else {
                                    DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
                                    setState(OperationState.FAILED);
                                }

                                // No need to continue with next operation
                                return;
                            }
                        }
                    }
                } // else item doesn't need to be synced, continue to next one
            }
        }
    }

    /**
     * Get the items that perform the actual operations for this operation list
     */
    protected abstract OperationListItem[] getItems();

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            OperationState state = operation.getState();

            // Listeners run while the map is locked. A listener that adds or removes a listener
            // from inside the callback modifies the map mid-iteration, which throws
            // ConcurrentModificationException.
            synchronized (_listeners) {
                for (OperationChildItemListener listener : _listeners.values()) {
                    listener.onOperationChildItemStateChange(operation, state);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> data) {
            updateProgress(data == null ? null : data.getProgress());
        }
    };
}
