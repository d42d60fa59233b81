/*
 * Cordova plugin through which the web app lists a collection's offers, buys an offer by product
 * ID and reads subscription state. Each supported request except restorePurchases is handed to the
 * injected BackgroundExecutor. There the work blocks on operations and answers through the
 * CallbackContext with a JSON result or a numeric error code. execute returns to Cordova before
 * that answer arrives. Two rate limiters, each allowing 60 calls per 60 seconds, guard the server
 * round trips for uncached offers and for subscription info. Services are injected from the
 * application graph in initialize, so that must run before execute.
 */
package com.albevio.dexter.android.walsworth.extensibility.entitlement;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementException;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.entitlement.Offer;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.extensibility.RateLimiter;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.PurchaseOperation;
import com.albevio.dexter.android.walsworth.operation.RefreshOffersOperation;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that allows offer-based purchasing to take place from the web app.
 *
 */
public class CQMEntitlement extends CQMCordovaPlugin {
    /**
     * Error codes returned to the web app.
     */
	private static final int UNKNOWN_ERROR = 0;
	private static final int NOT_SUPPORTED_ERROR = 1;
	private static final int INVALID_ARGUMENT_ERROR = 10;
	private static final int NETWORK_ERROR = 41;
    /**
     * Sent when a RateLimiter refuses a server call; no request is made in that case.
     */
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;
	private static final int ENTITY_NOT_FOUND_ERROR = 61;
	private static final int STORE_ERROR = 70;
	private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
	private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
    private static final int PROJECT_CONFIGURATION_ERROR = 81;

    /**
     * Action names the web app passes as the first argument to execute.
     */
    private static final String GET_OFFERS = "getOffers";
    private static final String PURCHASE_OFFER = "purchaseOffer";
    private static final String RESTORE_PURCHASES = "restorePurchases";
    private static final String GET_SUBSCRIPTION_INFO = "getSubscriptionInfo";

    /**
     * Set by the graph injection in initialize; null before it runs.
     */
    @Inject EntitlementService _entitlementService;
    @Inject PurchasingService _purchasingService;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;

    /** Limits the number of times this user can request offers from the server. */
    private RateLimiter _getOffersLimiter = new RateLimiter(60, 60);
    /** Limits the number of times this user can get subscription info from the server. */
    private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60);

	/**
	 * Fields are left for injection and the limiters for their initializers.
	 */
	public CQMEntitlement() {
    }
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView) {
		super.initialize(cordova, cordovaWebView);
		// Runs after super.initialize, so the web view context is already known when the services
		// are injected.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Results for the three executor-backed actions arrive later through callbackContext. The
	 * returned boolean only says whether the action name was recognised.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean _processed = true;
        if (GET_OFFERS.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Fetches the offers of the given collection. If they are not cached, this will trigger
                    // a call to the entitlement server.
                    try {
                        // A missing or non-string first argument throws JSONException, which ends
                        // in UNKNOWN_ERROR below.
                        String collectionName = args.getString(0);
                        // Null means no collection with that name is stored, which is reported as
                        // ENTITY_NOT_FOUND_ERROR.
                        Collection collection = _databaseUtils.getLatestCollectionByName(collectionName);
                        if (collection != null) {
                            // Null here means not cached. A cached list, even an empty one, is
                            // answered without touching the rate limiter, so cache hits do not
                            // spend the budget.
                            List<Offer> offers = _entitlementService.getExistingOffers(collection);
                            if (offers == null) {
                                // We don't have the offers yet. Make sure we are not rate-limited before
                                // we go fetch them.
                                if (_getOffersLimiter.isLimited()) {
                                    // With a limit of 60 per 60 seconds, a 61st uncached fetch 30
                                    // seconds after the first one lands here.
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }

                                // The offers were not cached, so call to the entitlement server to get them.
                                // Offer cache will be populated after this operation completes.
                                RefreshOffersOperation op = collection.refreshOffers();
                                // Blocks this background thread until the refresh finishes, which
                                // is why the work runs on the executor and not on Cordova's
                                // calling thread.
                                op.waitForCompletion();
                                // Any state other than COMPLETED counts as a failure and is mapped
                                // by its throwable below.
                                if (op.getState() == OperationState.COMPLETED) {
                                    // Now they should be in the cache.
                                    offers = _entitlementService.getExistingOffers(collection);
                                    // A finished refresh that still left nothing in the cache is
                                    // treated as an unknown error.
                                    if (offers == null) {
                                        callbackContext.error(UNKNOWN_ERROR);
                                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Successful refresh but no offers?");
                                        return;
                                    }
                                } else {
                                    // Only I/O failures are reported as network errors; all other
                                    // failures become UNKNOWN_ERROR.
                                    if (op.getThrowable() instanceof IOException) {
                                        callbackContext.error(NETWORK_ERROR);
                                    } else {
                                        callbackContext.error(UNKNOWN_ERROR);
                                    }
                                    return;
                                }
                            }

                            // Successfully return offers to the client.
                            JSONArray offersJSON = new JSONArray();
                            // An empty offer list yields a successful empty JSON array.
                            for (Offer offer : offers) {
                                offersJSON.put(offerToJSON(offer));
                            }
                            callbackContext.success(offersJSON);
                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Collection '%s' not found in database", collectionName);
                        }
                    } catch (JSONException | InterruptedException | OperationException e) {
                        // Covers argument parsing, an interrupted wait and operation failures
                        // alike; each is logged and reported as UNKNOWN_ERROR.
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
        } else if (PURCHASE_OFFER.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Without a purchasing service the request fails at once with STORE_ERROR.
                    if (_purchasingService != null) {
                        try {
                            // The context supplies the activity the purchase flow runs on, so
                            // without it no purchase is started.
                            if (_dpsWebViewContext != null) {
                                // Get the product ID.
                                String productId = args.getString(0);
                                // A null or empty product ID fails with INVALID_ARGUMENT_ERROR
                                // before any purchase begins.
                                if (Strings.isNullOrEmpty(productId)) {
                                    callbackContext.error(INVALID_ARGUMENT_ERROR);
                                } else {
                                    PurchaseOperation op = _purchasingService.purchase(_dpsWebViewContext.getDpsActivity(), productId);
                                    // Blocks the executor thread for the whole store flow,
                                    // including any time the user spends in it.
                                    op.waitForCompletion();
                                    if (op.getState() == OperationState.COMPLETED) {
                                        // Success carries no payload; the web app only learns that
                                        // the purchase completed.
                                        callbackContext.success();
                                    } else {
                                        // Maps the failure to a web-app code: IOException becomes
                                        // NETWORK_ERROR, EntitlementException is mapped by its
                                        // error code, and anything else becomes UNKNOWN_ERROR.
                                        Throwable t = op.getThrowable();
                                        if (t instanceof IOException) {
                                            callbackContext.error(NETWORK_ERROR);
                                        } else if (t instanceof EntitlementException) {
                                            EntitlementException e = (EntitlementException) t;
                                            if (e.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED) {
                                                callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
                                            } else if (e.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE) {
                                                callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
                                            } else if (e.getErrorCode() == ViewerExceptionCode.STORE_ERROR) {
                                                callbackContext.error(STORE_ERROR);
                                            } else if (e.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION) {
                                                callbackContext.error(PROJECT_CONFIGURATION_ERROR);
                                            } else if (e.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                                callbackContext.error(NETWORK_ERROR);
                                            } else {
                                                callbackContext.error(UNKNOWN_ERROR);
                                            }
                                        } else {
                                            callbackContext.error(UNKNOWN_ERROR);
                                        }
                                    }
                                }
                            } else {
                                DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "_dpsWebViewContext is NULL");
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        } catch (JSONException | InterruptedException | OperationException e) {
                            // An interrupted wait or an operation failure lands here as
                            // UNKNOWN_ERROR, the same as a bad argument.
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "No purchasing configured");
                        callbackContext.error(STORE_ERROR);
                    }
                }
            });
        } else if (GET_SUBSCRIPTION_INFO.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked before every request, so unlike getOffers there is no cache that
                        // bypasses the limit; the 61st call within 60 seconds is refused.
                        if (_getSubscriptionInfoLimiter.isLimited()) {
                            callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                        } else {
                            // Send a request to the server to get the latest subscription status.
                            String json = _entitlementService.getSubscriptionInfo();

                            JSONObject response = new JSONObject();
                            // subscriptionOffers is always sent as an empty array.
                            response.put("subscriptionOffers", new JSONArray());
                            // The server's JSON text is parsed into an object. Malformed text
                            // surfaces as JSONException and becomes UNKNOWN_ERROR.
                            response.put("subscriptionState", (json != null) ? JSONObjectInstrumentation.init(json) : JSONObject.NULL);
                            callbackContext.success(response);
                        }
                    } catch (JSONException | EntitlementException e) {
                        // Entitlement failures are not split by their codes here, unlike in
                        // purchaseOffer.
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    } catch (IOException e) {
                        // I/O failures on the subscription request map to NETWORK_ERROR.
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
        } else if (RESTORE_PURCHASES.equals(action)) {
            // Restoring purchases is not supported here.
            callbackContext.error(NOT_SUPPORTED_ERROR);
        } else {
            // Unknown actions are only logged; no callback is sent, and the false return lets
            // Cordova report the miss.
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Unsupported method: %s", action);
            _processed = false;
        }
        // True for all four known actions. restorePurchases counts as handled even though it
        // answers NOT_SUPPORTED_ERROR right away on the calling thread.
        return _processed;
    }

    /**
     * Returns null for a null offer. Optional text fields are sent as JSON null so their keys stay
     * present, while productId is put as is.
     */
    private JSONObject offerToJSON(Offer offer) throws JSONException {
        JSONObject ret = null;
        if (offer != null) {
            ret = new JSONObject();
            ret.put("productId", offer.id);
            ret.put("label", (offer.label != null) ? offer.label : JSONObject.NULL);
            ret.put("description", (offer.description != null) ? offer.description : JSONObject.NULL);
            ret.put("price", (offer.price !=  null) ? offer.price : JSONObject.NULL);
            ret.put("offerType", (offer.type !=  null) ? offer.type : JSONObject.NULL);
            // Offers carry no subscription type here, so the key is always JSON null.
            ret.put("subscriptionType", JSONObject.NULL);
            // isFree is a plain value and is always written.
            ret.put("isFree", offer.isFree);
        }
        return ret;
    }
}
