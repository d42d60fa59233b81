/*
 * Produces an Operation on demand, plus a string describing it for logs.
 */
package com.albevio.dexter.android.walsworth.operation;

public interface OperationCreator {
	public Operation create();
	public String getStringForLogging();
}
