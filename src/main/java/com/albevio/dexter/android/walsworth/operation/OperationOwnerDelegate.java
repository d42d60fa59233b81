/*
 * Implements OperationOwner so an object can track its operations by id and allow only one
 * state-changing operation at a time. That operation is handed the current ModificationKey. When
 * it completes, the key is replaced, so the old key stops validating. validateKey also accepts any
 * key the parent validator accepts, which lets a key granted higher in a chain of owners work here
 * too. Subclasses can react to the slot changing through onStateChangingOperationChange.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.collection.SignalingHashMap;
import com.albevio.dexter.android.walsworth.utils.KeyValidator;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;

import java.util.Map;

public class OperationOwnerDelegate implements OperationOwner {
    /**
     * Volatile so that a key replaced in operationComplete is seen by threads calling validateKey.
     */
    protected volatile ModificationKey _modificationKey = new ModificationKey();
    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String,Operation<?>>();

    protected KeyValidator _parentValidator = null;

    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    public OperationOwnerDelegate(KeyValidator parentValidator) {
        _parentValidator = parentValidator;
    }

    @Override
    public synchronized boolean validateKey(ModificationKey key) {
        // The key is compared by identity. A key handed to an operation validates until that
        // operation completes, and after that only the parent can accept it.
        return key == _modificationKey
            || (_parentValidator != null && _parentValidator.validateKey(key));
    }

    public Map<String, Operation<?>> getCurrentOperations() {
        // Returns the live map rather than a copy, so callers see later additions and removals.
        return _currentOperations;
    }

    @Override
    public final Operation<?> getCurrentStateChangingOperation() {
        synchronized (_stateChangingOperationLock) {
            return _stateChangingOperation;
        }
    }

    /**
     * The hook runs while the lock is held, so an override must not wait on another thread that
     * needs the same lock.
     */
    public final void setCurrentStateChangingOperation(Operation<?> operation) {
        synchronized (_stateChangingOperationLock) {
            Operation oldOperation =  _stateChangingOperation;
            _stateChangingOperation = operation;
            onStateChangingOperationChange(oldOperation, operation);
        }
    }

    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {}

    @Override
    public final void registerOperation(Operation<?> operation) {
        // Operations that are not state-changing skip the slot and go straight into the map.
        if ( operation.isStateChanging()) {
            synchronized (_stateChangingOperationLock) {
                Operation<?> currentOp = getCurrentStateChangingOperation();
                // Registration is rejected only when a different operation, one that is neither
                // equal nor sharing its id, already holds the slot. Registering the same operation
                // again is allowed.
                if ( currentOp != null && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId())) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                            operation.getClass().getSimpleName(), Integer.toHexString(operation.hashCode()),
                            operation._owner.getClass().getSimpleName(), Integer.toHexString(operation._owner.hashCode()),
                            currentOp.getClass().getSimpleName(), Integer.toHexString(currentOp.hashCode())
                    );
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
                }

                // Make this the current state-changing operation and hand it the modification key
                if ( currentOp != operation ) {
                    setCurrentStateChangingOperation(operation);
                }

                // The key is handed over on every registration, including a repeated one.
                operation.provideKey(_modificationKey);
            }
        }

        synchronized (_currentOperations) {
            _currentOperations.put(operation.getId(), operation);
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        synchronized (_currentOperations) {
            _currentOperations.remove(operation.getId());
        }

        synchronized (_stateChangingOperationLock) {
            // The key is rotated only when the operation leaving is the exact one in the slot.
            if (getCurrentStateChangingOperation() == operation) {
                // A new key is created before the slot is cleared, so the finished operation's key
                // is already invalid once the slot is empty.
                _modificationKey = new ModificationKey();
                setCurrentStateChangingOperation(null);
            }
        }
    }
}
