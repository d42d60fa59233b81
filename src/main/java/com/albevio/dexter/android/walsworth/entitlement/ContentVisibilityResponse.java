/*
 * Carries a content visibility map with its timestamp, duration and hash; duration defaults to -1
 * and the map starts as null, not as an empty map.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse
{
	public long timestamp = 0;
	public long duration = -1L;
	public String hash = null;
	public HashMap<String, Boolean> contentVisibilityMap = null;
	
	public ContentVisibilityResponse()
	{
		super();
	}
}
