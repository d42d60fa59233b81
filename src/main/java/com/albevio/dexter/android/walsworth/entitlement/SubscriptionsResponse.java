/*
 * Adds one subscription state string, null until set, to EntitlementResponse.
 */
package com.albevio.dexter.android.walsworth.entitlement;

public class SubscriptionsResponse extends EntitlementResponse {
	public String subscriptionState;

    public SubscriptionsResponse() {
        subscriptionState = null;
    }
}
