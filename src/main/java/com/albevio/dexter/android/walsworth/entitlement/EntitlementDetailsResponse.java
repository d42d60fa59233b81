/*
 * Carries a list of entitlement descriptors on top of the base response; the list starts empty,
 * not null.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse
{
	public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
	
	public EntitlementDetailsResponse()
	{
		super();
	}
}
