/*
 * Result of a sign-in call; httpResponseCode stays -1 and token and errorCode stay null until a
 * reply fills them in.
 */
package com.albevio.dexter.android.walsworth.entitlement;

public class DirectEntitlementResponse
{
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
	
	public DirectEntitlementResponse()
	{
	}
}
