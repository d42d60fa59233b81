package com.albevio.dexter.android.walsworth.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements Google Play In-App Billing
 */
public class GooglePurchasingService extends PurchasingService {
	
	static int BIND_WAIT_TIMEOUT = 5000;
	private static final Random _random = new Random();
	Context _appContext = MainApplication.getAppContext(); 
	private final Object _bindLock = new Object();
	private final Object _purchaseLock = new Object();
	private IInAppBillingService _billingService = null;
	private int _pendingRequestCode = -1;
	private int _activityResultCode = -1;
	private Intent _activityData = null;
 
	IInAppBillingService getInAppBillingService(IBinder service) {
		return IInAppBillingService.Stub.asInterface(service);
	}
	
	/**
	 * Gets product details for the provided list of product ids.
	 */
	@Override
	public List<Product> getProducts(List<String> productIds) {
		List<Product> products = null;

		try {
			int maxIdsPerQuery = 20;
			int iterations = productIds.size() / maxIdsPerQuery;
			iterations += productIds.size() % maxIdsPerQuery > 0 ? 1 : 0;
			products = new ArrayList<>();
			for (int i = 0; i < iterations; i++) {
				Bundle query = new Bundle();
				int fromIndex = i * maxIdsPerQuery;
				int toIndex = Math.min(fromIndex + maxIdsPerQuery, productIds.size());
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds.subList(fromIndex, toIndex)));
				
				Bundle response;
				synchronized (_bindLock) {
					bindIfNotBound();
					
					// we're only supporting single products in this app at the moment.
					response = _billingService.getSkuDetails(3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), query);
				}
					
				Response responseCode = getResponseCodeFromIntentOrBundle(response);
				if (responseCode != Response.OK) {
					DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", responseCode);
					products = null;
					break;
				}
				
				if (!response.containsKey("DETAILS_LIST")) {
					DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
					products = null;
					break;
				}
 
				ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");

				if (responseList.isEmpty()) {
					DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
				}
				
				for (String responseString : responseList) {
					try {
						Product product = new Product(responseString);
						DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
						products.add(product);
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", responseString);
						continue;
					}
				}
			}
		} catch (RemoteException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service error");
			products = null;
		}

		return products;
	}

	/**
	 * Purchases the specified product using a UI-based checkout flow.
	 * @param activity the activity from which to start checkout.
	 * @param productId the product id to purchase.
	 * @return a purchase response or null upon error.
	 */
	@Override
	public PurchaseResponse doPurchase(DpsActivity activity, String productId) {
		// (1) get a buy intent from the Google In-app billing service.
		// (2) start the purchase flow
		// (3) return the result to the caller
		
		// can only process one purchase at a time, so cancel existing purchases before starting a new one.
		cancelPurchases();
		
		PurchaseResponse purchaseResponse = new PurchaseResponse();
		
		try {
			// (1) get a buy intent from the Google In-app billing service.
			Bundle buyIntentBundle;
			synchronized (_bindLock) {
				bindIfNotBound();
				
				// we're only supporting single products in this app at the moment.
				DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
				buyIntentBundle = _billingService.getBuyIntent(3, _appContext.getPackageName(), productId, Product.Type.SINGLE.toString(), "");
			}
			
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);
			if (purchaseResponse.response != Response.OK) {
				DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, purchaseResponse.response);
				return purchaseResponse;
			}
			
			// (2) start the purchase flow
			PendingIntent buyIntent	= (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			_pendingRequestCode = _random.nextInt(65536);
			synchronized (_purchaseLock) {
				// this call returns immediately, but we don't have an activity result we can use until the user is done
				// checking out and the activity result is delivered to handleActivityResult().
				DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);
				
				// (3) return the result to the caller
				// wait to get the result from handleActivityResult().
				try {
					_purchaseLock.wait();
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase wait interrupted");
					return null;
				}
			}
			
			if (_activityData == null) {
				DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
				return null;
			}
	            
			purchaseResponse.response = getResponseCodeFromIntentOrBundle(_activityData);
    	   
       		String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
       		String signature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");

       		if (_activityResultCode == Activity.RESULT_OK && purchaseResponse.response == Response.OK) {
       			DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
       			DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
       			DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", signature);
       			
       			if (purchaseData != null && signature != null) {
       				// IOException should never happen, and would mean something went wrong with the Google API or we messed up
           			try {
						purchaseResponse.receipt = new Receipt(purchaseData, signature);
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
						return null;
					}
       			} else {
       				DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
       				return null;
       			}
       		} else if (_activityResultCode == Activity.RESULT_OK) {
       			DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", purchaseResponse.response);
       		} else if (_activityResultCode == Activity.RESULT_CANCELED) {
    			DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", purchaseResponse.response);
       		} else {
       			DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, purchaseResponse.response);
       		}
		} catch (RemoteException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service error");
			return null;
		} catch (IntentSender.SendIntentException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service intent error");
			return null;
		}
		
		return purchaseResponse;
	}

	@Override
	public List<Receipt> getReceipts() {
		List<Receipt> receipts = new ArrayList<>();
		
		try {
			String continuationToken = null;
			do {
				Bundle purchases;
				String packageName = _appContext.getPackageName();
				synchronized (_bindLock) {
					bindIfNotBound();
					
					// we're only supporting single products in this app at the moment.
					purchases = _billingService.getPurchases(3, packageName, Product.Type.SINGLE.toString(), continuationToken);
				}
				
	            Response response = getResponseCodeFromIntentOrBundle(purchases);
				if (response != Response.OK) {
					DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", response);
					return null;
				}
				
				if (!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST")
						|| !purchases.containsKey("INAPP_PURCHASE_DATA_LIST")
						|| !purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
					return null;
				}

				ArrayList<String> ownedSkus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");

				DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", ownedSkus);
				DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
				DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
				DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					
					try {
						Receipt receipt = new Receipt(purchaseData, signature);
						receipts.add(receipt);
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
						continue;
					}
				}
			} while (!Strings.isNullOrEmpty(continuationToken));
		} catch (RemoteException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service error");
			return null;
		}
		
		return receipts;
	}
	
	/**
	 * Starts the In-App Billing service if necessary.
	 * TODO need to disconnect from this service at some point to ensure we don't leave behind
	 * a dangling bind.
	 * @throws RemoteException
	 */
	private void bindIfNotBound() throws RemoteException {
		synchronized (_bindLock) {
			if (_billingService == null) {
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				_appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

				try {
					_bindLock.wait(BIND_WAIT_TIMEOUT);
				} catch (InterruptedException e) {
					throw new RemoteException("_billingService bind interrupted");
				}
				
				// _serviceConnection should've notified us when bind completes.
				if (_billingService == null) {
					throw new RemoteException("_billingService bind timed out");
				}
			}
		}
	}
	
	/**
	 * Cleanly handles cancelling/completing purchase intents.
	 * @param data The data returned from the different Google IAB services/activities.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// if we don't have a pending purchase or the activity result is not for this activity, ignore the event
		if (requestCode != _pendingRequestCode) {
			if (_pendingRequestCode != -1) {
				DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
			}
			
			return false;
		}

		DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);

		// store the result for the waiting purchase and wake it
		_activityResultCode = resultCode;
		_activityData = data;
		
		synchronized (_purchaseLock) {
			_purchaseLock.notifyAll();
		}
		
		return true;
	}
	
	/**
	 * Cancels any waiting activity results so they can be discarded if they return later.
	 */
	@Override
	public void cancelPurchases() {
		synchronized (_purchaseLock) {
			_pendingRequestCode = -1;
			_activityResultCode = -1;
			_activityData = null;
			_purchaseLock.notifyAll();
		}
	}
	
	private final ServiceConnection _serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
			synchronized (_bindLock) {
				_billingService = null;
			}
		}

		/**
		 * Once this service is connected we must make sure it supports the version of in-app billing we're requesting.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");
			synchronized (_bindLock) {
				_billingService = getInAppBillingService(service);
				
				try {
					Response response = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
					if (response != Response.OK) {
						DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", response);
					} else {
						DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
					}
					
					response = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
					if (response != Response.OK) {
						DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", response);
					} else {
						DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
					}
				} catch (RemoteException ex) {
					DpsLog.e(DpsLogCategory.PURCHASING, ex, "Error while checking for billing support.");
				}
				
				_bindLock.notifyAll();
			}
		}
	};
	
    private Response getResponseCodeFromIntentOrBundle(Object data) {
        Object response = null;
        String dataType;
        if (data instanceof Intent) {
        	Bundle extras = ((Intent) data).getExtras();
        	dataType = "Intent";
        	response = extras.get("RESPONSE_CODE");
        } else if (data instanceof Bundle) {
        	dataType = "Bundle";
            response = ((Bundle) data).get("RESPONSE_CODE");
        } else {
        	throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }
        
        if (response == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", dataType);
            return Response.OK;
        } else if (response instanceof Integer) {
        	return Response.fromInt((Integer) response);
        } else if (response instanceof Long) {
        	return Response.fromInt(((Long) response).intValue());
        }
        
		DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", dataType, response.getClass().getName());
		throw new RuntimeException("Unexpected type for " + dataType + " response code: " + response.getClass().getName());
    }

}
