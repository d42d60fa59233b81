/*
 * Holds an edge auth token with its timestamp, duration and scope, plus a validity flag and a
 * lazily built request header list. invalidate only clears the flag, and the cached headers stay
 * as they are.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class EdgeAuthToken
{
	public final String token;
	public final long timestamp;
	public final long duration;
	public final String scope;
	
	// State.
	private volatile boolean _isValid = true;
	
	// Cached content.
	private List<NameValuePair> _headers = null;

	public EdgeAuthToken(String token, long timestamp, long duration, String scope)
	{
		this.token = token;
		this.timestamp = timestamp;
		this.duration = duration;
		this.scope = scope;
	}
	
	public boolean isValid()
	{
		return _isValid;
	}
	
	public void invalidate()
	{
		_isValid = false;
	}
	
	/**
	 * Builds the list once under the object lock and returns the same instance afterwards; a null
	 * token gives an empty list rather than a header with no value.
	 */
	public synchronized List<NameValuePair> getHeaders()
	{
		if (_headers == null)
		{
			_headers = new ArrayList<NameValuePair>();
			
			if (token != null)
			{
				_headers.add(new NameValuePair("x-dps-edgeauth-token", token));
			}
		}
		
		return _headers;
	}
}
