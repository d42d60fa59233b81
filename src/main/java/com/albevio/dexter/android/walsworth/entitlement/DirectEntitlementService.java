/*
 * Signs a user in against a direct entitlement endpoint and returns the parsed reply. getToken
 * builds an XML credentials body through DirectEntitlementParser, appends app id, marketing
 * version and device id as query parameters, posts with OkHttp and hands a successful body back to
 * the parser. All fields are set by injection before getToken can run, and network failures
 * surface as IOException.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class DirectEntitlementService
{
	/**
	 * Used as both the request body type and the Accept header value.
	 */
	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
	
	@Inject
	/*package*/HttpUtils _httpUtils;
	@Inject
	/*package*/SettingsService _settingsService;
	@Inject
	/*package*/DeviceUtils _deviceUtils;
	@Inject
	/*package*/DirectEntitlementParser _xmlParser;
	@Inject
	/*package*/AnalyticsTracker _analyticsTracker;
	
	@Inject
	public DirectEntitlementService()
	{
	}
	
	/**
	 * Each path returns a non-null response; a default one (httpResponseCode -1, null token) means
	 * no usable reply was received.
	 */
	public DirectEntitlementResponse getToken(String endPoint, String userName, String password, String bundleId) throws IOException
	{
		DirectEntitlementResponse response;
		
		// With a null or empty user name or password no request is made.
		if (!Strings.isNullOrEmpty(userName) && !Strings.isNullOrEmpty(password))
		{
			String postBody = _xmlParser.createCredentialsPayload(userName, password);
			
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			
			// The query string is built from these three pairs in this order and appended after
			// the SignInWithCredentials path.
			urlParameters.add(new NameValuePair("appId", bundleId));
			urlParameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			urlParameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
			
			Request request = this._httpUtils.createRequestBuilder()
				.url(endPoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(urlParameters))
				.post(RequestBody.create(CONTENT_TYPE_XML, postBody))
				.addHeader("Accept", CONTENT_TYPE_XML.toString())
				.build();
			
			// execute blocks the calling thread and throws IOException on connection failure, so
			// this must not run on the main thread.
			Response httpResponse = _httpUtils.getHttpClient().newCall(request).execute();
			
			ResponseBody httpResponseBody = httpResponse.body();
			
			response = new DirectEntitlementResponse();
			
			try
			{
				// isSuccessful covers HTTP 200 to 299; in that case httpResponseCode comes from
				// the XML result element, not from the HTTP status, and stays -1 if that element
				// is absent.
				if (httpResponse.isSuccessful())
				{
					response = _xmlParser.parseSignInResponse(httpResponseBody.byteStream());
				}
				else
				{
					// On a non-2xx reply only the HTTP status is kept, and the token stays null.
					response.httpResponseCode = httpResponse.code();
					
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", httpResponse.code());
				}
			}
			finally
			{
				// The body is closed even when parsing throws, so the connection is released on
				// every path.
				if (httpResponseBody != null)
				{
					httpResponseBody.close();
				}
			}
			
			// Keeps callers from ever receiving null from getToken.
			if (response == null)
			{
				response = new DirectEntitlementResponse();
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			
			response = new DirectEntitlementResponse();
		}
		
		return response;
	}
}
