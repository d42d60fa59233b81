/*
 * Owns operations: validates modification keys, exposes the one state-changing operation, and is
 * told when operations register and complete.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.utils.KeyValidator;

public interface OperationOwner extends KeyValidator {
    public Operation<?> getCurrentStateChangingOperation();

    void registerOperation(Operation<?> operation);
    void operationComplete(Operation<?> operation);
}
