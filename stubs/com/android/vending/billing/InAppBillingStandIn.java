// Plain stand-in for the Google Play billing service (not served by any registry). It answers
// unpaid: isBillingSupported OK (0); getSkuDetails lists each SKU asked for; getPurchases lists
// none; getBuyIntent answers BILLING_UNAVAILABLE (3), with no buy intent, so no purchase is made.
// Only tests may make a SKU owned, through the package-private ownedSkusForTests set: an owned SKU
// is listed by getPurchases and getBuyIntent answers ITEM_ALREADY_OWNED (7) for it.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One lazily made instance, returned by getInstance, answers every call from ownedSkusForTests
 * alone and ignores apiVersion and the continuation token.
 */
public final class InAppBillingStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** SKUs that count as bought. Set only by tests; empty in the app. */
    static final Set<String> ownedSkusForTests = new CopyOnWriteArraySet<String>();

    private static InAppBillingStandIn instance;

    public static synchronized InAppBillingStandIn getInstance() {
        if (instance == null) {
            instance = new InAppBillingStandIn();
        }
        return instance;
    }

    private InAppBillingStandIn() {
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                JSONObject json = new JSONObject();
                try {
                    json.put("productId", sku);
                    json.put("type", type);
                    // Every SKU gets the same fixed price, unlike Google Play, which returns the
                    // price set for that product.
                    json.put("price", "$0.99");
                    json.put("price_amount_micros", 990000L);
                    json.put("price_currency_code", "USD");
                    json.put("title", sku);
                    json.put("description", sku);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(json.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", ownedSkusForTests.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : ownedSkusForTests) {
            JSONObject json = new JSONObject();
            try {
                json.put("orderId", "test-order-" + sku);
                json.put("packageName", packageName);
                json.put("productId", sku);
                json.put("purchaseTime", 0L);
                json.put("purchaseState", 0);
                json.put("developerPayload", "");
                json.put("purchaseToken", "test-token-" + sku);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            items.add(sku);
            data.add(json.toString());
            // Each signature is an empty string, unlike Google Play, which returns a signature of
            // each purchase's data.
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
