/*
 * Plain carrier for entitlement fields read from a server reply, consumed by the Entitlement
 * constructor; sources stays null until a list is set.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import java.util.List;

public class EntitlementDescriptor
{
	public String productId = null;
	public List<String> sources = null;
	public String subscriberId = null;
	public String subscriberType = null;
	public long duration = 0L;
	public long timeStamp = 0L;
	public String accessTicket = null;
	public String signature = null;
	public String signingKeyId = null;
	
	public EntitlementDescriptor()
	{
	}
}
