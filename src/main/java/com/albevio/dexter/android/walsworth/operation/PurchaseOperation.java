/*
 * Buys one product through the purchasing service and records the receipt with the entitlement
 * service. doWork turns a null response, or any response other than OK or ITEM_ALREADY_OWNED, into
 * an EntitlementException. When the item is already owned, it recovers a receipt from the store's
 * receipt list. It stores the receipt with addReceipt, then clears non-entitlements and refreshes
 * entitlements for just this product. Errors a user should see are shown as dialogs on the
 * activity's UI thread before the exception is thrown.
 */
package com.albevio.dexter.android.walsworth.operation;

import android.app.AlertDialog;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementException;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.purchasing.Receipt;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void>
{
	@Inject
	EntitlementService _entitlementService;

	@Inject
	PurchasingService _purchasingService;

	private final String _productId;
	private final DpsActivity _activity;

	protected PurchaseOperation(final String productId, final DpsActivity activity)
	{
		super(true);
		_productId = productId;
		_activity = activity;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// The services are injected fields and stay null until members injection runs; this check
		// turns a missing injection into a clear error.
		if (_purchasingService == null)
		{
			throw new IllegalStateException("Attempting to purchase without a purchasing service");
		}
		PurchasingService.PurchaseResponse response = _purchasingService.doPurchase(_activity, _productId);
		if (response == null)
		{
			throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");
		}
		else if (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED && response.response != PurchasingService.Response.OK)
		{
			ViewerExceptionCode code;
			// Only BILLING_UNAVAILABLE shows a dialog here; every other failing response throws
			// without one, with the response name as the message.
			if (response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
			{
				code = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;
			}
			else if (response.response == PurchasingService.Response.USER_CANCELLED)
			{
				code = ViewerExceptionCode.PAYMENT_CANCELLED;
			}
			else if (response.response == PurchasingService.Response.SERVICE_UNAVAILABLE)
			{
				code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
			}
			else if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
			{
				code = ViewerExceptionCode.STORE_ERROR;
				alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
			}
			else
			{
				code = ViewerExceptionCode.STORE_ERROR;
			}
			throw new EntitlementException(code, response.response.toString());
		}
		else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
		{
			// Reached only for ITEM_ALREADY_OWNED; the first receipt in the store's list whose
			// product id matches is used.
			DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
			// User already owns item; look up the existing receipt from the store
			List<Receipt> receipts = _purchasingService.getReceipts();
			if (receipts != null)
			{
				for (Receipt r : receipts)
				{
					// If the product we found a receipt for is what we're currently trying to purchase...
					if (_productId.equals(r.productId))
					{
						// Manually set the receipt from getReceipts() call as the one from the purchase response
						response.receipt = r;
						DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
						break;
					}
				}
			}
			// If still no receipt...
			if (response.receipt == null)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
				alert(MainApplication.getResourceString(R.string.alert_no_receipt));
				throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, response.response.toString());
			}
		}
		// From here the receipt is either the one in an OK response or the one found above.
		try
		{
			_entitlementService.addReceipt(response.receipt);
		}
		catch (EntitlementException e)
		{
			// INVALID_PURCHASE and PROJECT_CONFIGURATION carry their own user-facing message, and
			// other codes get the generic invalid-purchase text; either way the exception is
			// rethrown so the operation fails.
			switch (e.getErrorCode())
			{
			case INVALID_PURCHASE:
			case PROJECT_CONFIGURATION:
				alert(e.getUserFacingErrorMessage());
				break;
			default:
				alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
			}
			throw e;
		}
		catch (IOException e)
		{
			alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
			throw e;
		}

		// Runs only after addReceipt succeeds, and the refresh covers this one product id.
		_entitlementService.clearNonEntitlements();
		_entitlementService.refreshEntitlements(Arrays.asList(_productId));
	}

	@Override
	protected String getThreadDescription()
	{
		return "product#" + _productId;
	}

	/**
	 * Dialogs must be built on the UI thread, so the message is posted to the activity; a null
	 * message shows nothing.
	 */
	private void alert(final String message)
	{
		if (message != null)
		{
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(_activity)
						.setMessage(message)
						.setPositiveButton(R.string.alert_ok, null)
						.show();
				}
			});
		}
	}
}
