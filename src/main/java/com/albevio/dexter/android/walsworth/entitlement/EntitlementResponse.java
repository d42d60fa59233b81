package com.albevio.dexter.android.walsworth.entitlement;

/**
 * Base of the entitlement service response holders: the result code and error code of the
 * result element, and the auth token the service may hand back with any answer.
 */
public class EntitlementResponse
{
	/**
	 * -1 means no code was recorded.
	 */
	public int httpResponseCode = -1;
	public String errorCode = null;
	public String authToken = null;

	public EntitlementResponse()
	{
	}

	public boolean isSuccessful()
	{
		return httpResponseCode >= 200 && httpResponseCode < 300;
	}
}
