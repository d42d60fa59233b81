/*
 * Defers building a per-collection shared-resource check until it is needed. create asks the
 * factory for the operation bound to the stored collection, and the collection's name stands in
 * for it in logs.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationCreator;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator {

	private final Collection _collection;
	private final OperationFactory _operationFactory;
	
	public CollectionSharedResourceUpdateCheckOperationCreator(final Collection collection, final OperationFactory operationFactory) {
		_collection = collection;
		_operationFactory = operationFactory;
	}

	@Override
	public Operation create() {
		// Each call asks the factory again, so every call can produce a new operation.
		return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
	}

	@Override
	public String getStringForLogging() {
		return _collection.getName();
	}

}
