/*
 * The six states an Operation reports through getState.
 */
package com.albevio.dexter.android.walsworth.operation;

public enum OperationState {
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED;
}
