/*
 * Creates a dynamic banner update-and-download operation through the factory on each create call
 * and keeps only the latest one, subscribing the supplied removed handler to its removed signal.
 * Callers can detach that handler later through unregisterRemovedHandler.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationCreator;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator {

	private final Collection _collection;
	private final CollectionElement _collectionElement;
	private final DynamicBanner _banner;
	/**
	 * Read once at construction; logging returns this copy without querying the banner again.
	 */
	private final String _bannerName;
	private final Signal.Handler<Operation> _removedHandler;
	private final OperationFactory _operationFactory;

	/**
	 * Null until the first create call; afterwards it always holds the most recent operation.
	 */
	private Operation _operation = null;
	
	public DynamicBannerDownloadOperationCreator(Collection collection, CollectionElement collectionElement, 
			DynamicBanner banner, Signal.Handler<Operation> removedHandler, OperationFactory operationFactory) {
		
		_collection = collection;
		_collectionElement = collectionElement;
		_banner = banner;
		_bannerName = banner.getName();
		_removedHandler = removedHandler;
		_operationFactory = operationFactory;
	}
	
	/**
	 * Does nothing before the first create call; it does not clear the stored operation.
	 */
	public void unregisterRemovedHandler() {
		if(_operation != null) {
			_operation.getRemovedSignal().remove(_removedHandler);
		}
	}
	
	public Signal.Handler<Operation> getRemovedHandler() {
		return _removedHandler;
	}

	@Override
	public Operation create() {
		// Detach the handler from any previously created operation before replacing it
		unregisterRemovedHandler();
		
		_operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
		
		// The handler is added only after the new operation is stored, so a later unregister or
		// create removes it from this operation.
		_operation.getRemovedSignal().add(_removedHandler);
		
		return _operation;
	}

	@Override
	public String getStringForLogging() {
		return _bannerName;
	}

}
