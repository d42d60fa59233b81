package com.albevio.dexter.android.walsworth.purchasing;

import android.content.Intent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.operation.PurchaseOperation;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * The implementing classes implement a billing service for their respective app stores.
 */
public abstract class PurchasingService implements OperationOwner {
	
	/**
	 * Responses when requesting In-App Billing.
	 */
	public static enum Response {
		OK(0),
		USER_CANCELLED(1),
		SERVICE_UNAVAILABLE(2),
		BILLING_UNAVAILABLE(3),
		ITEM_UNAVAILABLE(4),
		DEVELOPER_ERROR(5),
		ERROR(6),
		ITEM_ALREADY_OWNED(7),
		ITEM_NOT_OWNED(8);
		
		private final int _response;
		
		private Response(int response) {
			_response = response;
		}
	
		public int toInt() {
			return _response;
		}
		
		public static Response fromInt(int responseValue) {
			for (Response responseType : values()) {
				if (responseType.toInt() == responseValue) {
					return responseType;
				}
			}
			
			throw new IllegalArgumentException("Unknown response");
		}
	}
	
	/**
	 * Wrapper used to return purchase responses to callers.
	 */
	public static class PurchaseResponse {
		public Response response = null;
		public Receipt receipt = null;
	}
	
	@Inject BackgroundExecutor _executor;
	@Inject OperationFactory _operationFactory;
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	private final Object _purchaseLock = new Object();

	public PurchasingService() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

    /**
     * Starts a purchase operation for the product, or returns the purchase operation already in progress.
     * @param activity the activity to be used for IAP handshakes.
     * @param productId the id of the product to be purchased.
     * @return the purchase operation for the purchase attempt.
     */
	public PurchaseOperation purchase(DpsActivity activity, String productId) {
		synchronized (_purchaseLock) {

			PurchaseOperation purchaseOperation;
			Operation<?> currentOperation = getCurrentStateChangingOperation();
			if (currentOperation instanceof PurchaseOperation) {
				purchaseOperation = (PurchaseOperation) currentOperation;
			} else {
				purchaseOperation = (PurchaseOperation) _operationFactory.createPurchaseOperation(this, productId, activity);

				try {
					purchaseOperation.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}
			return purchaseOperation;
		}
	}

    /**
     * Handles the purchase activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }
	
	/**
	 * Implemented by the IAP provider.
	 * Requeries product details from the service and returns them to the caller.
	 * @param productIds the product ids to query.
	 */
	public abstract List<Product> getProducts(List<String> productIds);
	
	/**
	 * Implemented by the IAP provider.
	 * Initializes a purchase for the given product, returning a PurchaseResponse.
	 */
	public abstract PurchaseResponse doPurchase(DpsActivity activity, String productId);
	
	/**
	 * Implemented by the IAP provider.
	 * Cancels any waiting activity results so they can be discarded if they return later.
	 */
	public abstract void cancelPurchases();
	
	/**
	 * Implemented by the IAP provider.
	 * Requeries receipts from the service and returns them to the caller.
	 */
	public abstract List<Receipt> getReceipts();

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}
}
