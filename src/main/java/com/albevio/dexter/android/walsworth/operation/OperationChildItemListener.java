/*
 * Callback that receives state changes of an OperationBucket's child operations.
 */
package com.albevio.dexter.android.walsworth.operation;

public interface OperationChildItemListener {
	
	public void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState currentState);
	
}
