/*
 * Keeps a registry of live operations keyed by id, hands out ids, and routes requests and
 * cancellations to one OperationTaskQueue per OperationTaskType. The constructor starts computing
 * the first id on the background executor, subscribes to network and activity signals, and builds
 * every queue before any request can arrive. registerOperation and operationComplete add and
 * remove registry entries under the write lock. Registered blocker objects pause the low-priority
 * queues, and regaining connectivity or resuming a CollectionActivity tells every queue to retry
 * failed work.
 */
package com.albevio.dexter.android.walsworth.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.collection.SignalingHashMap;
import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.TimeUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    /**
     * Maps operation id to operation and is changed only while the write lock is held.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * Always refers to one pending or finished id computation; generateOperationId takes its
     * result and replaces it.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            // The id is "Native-" followed by the random UUID's string form.
            return "Native-" + UUID.randomUUID();
        }
    };

    /**
     * Filled once in the constructor and not changed afterwards, so a lookup by any
     * OperationTaskType value finds a queue.
     */
    private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();

    private final BackgroundExecutor _executor;
    /**
     * Blockers are told apart by equals and hashCode, so registering the same blocker twice counts
     * once.
     */
    private final Set<Object> _operationBlockers = new HashSet<Object>();

    @Inject
    public OperationManager(final BackgroundExecutor executor, final NetworkUtils networkUtils, final ActivityLifecycleService activityLifecycleService, final TimeUtils timeUtils) {
        _executor = executor;

        // We do this in the constructor so the call to call gets created and dispatched before we need it.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);

        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        // One queue per enum constant, each sharing the same executor and TimeUtils.
        for (OperationTaskType type : OperationTaskType.values()) {
            _taskQueues.put(type, new OperationTaskQueue(type, executor, timeUtils));
        }
    }

    void registerOperation(Operation<?> operation) {
        _writeLock.lock();

        try {
            // If id generation is interrupted or fails, the error is logged and the operation is
            // still stored under whatever id it has.
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e ) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }

            // A second operation with the same id replaces the first in the registry.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation) {
        _writeLock.lock();

        try {
            // Removing an id that is not present changes nothing.
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * get blocks until the pending UUID is ready. The finally block schedules a new computation
     * even when get throws, so the next caller always has one waiting. This method is only called
     * while the write lock is held, which keeps the field replacement from racing.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            final NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            final NetworkInfo newValue = (NetworkInfo) change.getNewValue();

            // Fires only on a change from disconnected to connected: an old value that is null or
            // disconnected, followed by a new value that is connected. A change from one connected
            // network to another does not trigger a retry.
            if ( (oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                // We were offline but now we're online
                DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");

                retryFailedOperationsIfNecessary();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            // Only bother to retry operations when we have a CollectionActivity. If it's other kinds of activities, we won't do anything
            if ( data instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");

                retryFailedOperationsIfNecessary();
            }
        }
    };

    /* Request that Operation be given to the appropriate task queue given the type and key. */
    public Operation requestOperation(final OperationTaskType operationTaskType, final Object key,
            final OperationCreator operationCreator, final boolean createOperationImmediately) {
        // A disabled type queues nothing and returns null, so callers must handle a null result.
        if (!operationTaskType.isEnabled()) {
            return null;
        }

        OperationTaskQueue taskQueue;
        synchronized (this) {
            taskQueue = _taskQueues.get(operationTaskType);
        }

        // Whether the operation is created now or later is left to the queue, based on
        // createOperationImmediately.
        return taskQueue.requestOperation(key, operationCreator, createOperationImmediately);
    }

    /* Cancel an operation if present */
    public void cancelOperation(final OperationTaskType operationTaskType, final Object key) {
        OperationTaskQueue taskQueue;
        synchronized (this) {
            taskQueue = _taskQueues.get(operationTaskType);
        }

        // Unlike requestOperation, this does not check isEnabled, so it reaches the queue even for
        // disabled types.
        taskQueue.cancelOperation(key);
    }

    public void registerBlockerOnLowPriorityOperations(final Object blocker) {
        synchronized (this) {
            // Queues pause only when the set grows from empty to one. For example, registering A
            // pauses them, registering B changes nothing, unregistering A keeps them paused, and
            // unregistering B resumes them.
            if (_operationBlockers.add(blocker) && _operationBlockers.size() == 1) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");

                // We've added a blocker, so pause the low-priority tasks.
                for (OperationTaskQueue taskQueue : _taskQueues.values()) {
                    if (taskQueue.getOperationTaskType().isLowPriority()) {
                        taskQueue.pause();
                    }
                }
            }
        }
    }

    public void unregisterBlockerOnLowPriorityOperations(final Object blocker) {
        synchronized (this) {
            // Queues resume only when a removal actually happens and leaves the set empty, so
            // removing an unknown blocker has no effect.
            if (_operationBlockers.remove(blocker) && _operationBlockers.isEmpty()) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");

                // We've removed all blockers, so resume the low-priority tasks.
                for (OperationTaskQueue taskQueue : _taskQueues.values()) {
                    if (taskQueue.getOperationTaskType().isLowPriority()) {
                        taskQueue.resume();
                    }
                }
            }
        }
    }

    private void retryFailedOperationsIfNecessary() {
        // Runs on whichever thread dispatched the signal and reads the map without locking, which
        // relies on the map never changing after construction.
        for (OperationTaskQueue queue : _taskQueues.values()) {
            queue.retryFailedOperationsIfNecessary();
        }
    }
}
