/*
 * Holds the map from service endpoint names to URLs that the configuration server returns for the
 * viewer role. getEndpoints serves the in-memory map and fetches through refreshEndpoints only
 * when that map is empty. If the fetch fails or brings nothing, it falls back to
 * getCachedEndpoints, which reloads what setEndpoints last stored in the ConfigurationPrefs
 * preferences. refreshEndpoints sends a GET with role=viewer, parses the body with
 * ConfigurationParser and passes the result to setEndpoints, which replaces the map and rewrites
 * the stored copy. getEndpoints, refreshEndpoints and setEndpoints lock the same monitor;
 * getCachedEndpoints does not.
 */
package com.albevio.dexter.android.walsworth.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;
import com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
class ConfigurationService {

    @Inject
    ConfigurationParser _configParser;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	HttpUtils _httpUtils;

    /**
     * volatile because setEndpoints swaps in a new map while getCachedEndpoints reads the field
     * without the lock; an empty map means nothing is loaded yet.
     */
    private volatile Map<String, String> _endpoints = new ConcurrentHashMap<>();

    @Inject
    public ConfigurationService() {
    }

    /**
     * Fetches only when nothing is held in memory. If the fetch fails or brings none, endpoints saved in
     * preferences are used instead, and the IOException propagates only when none are saved.
     */
    public synchronized Map<String, String> getEndpoints(String url) throws IOException {
        if (_endpoints.isEmpty()) {
            try {
                refreshEndpoints(url);
                // An empty parse result equals the empty map held here, so setEndpoints leaves the
                // map unchanged, and the stored copy is loaded instead.
                if (_endpoints.isEmpty())
                    getCachedEndpoints();
            } catch (IOException e) {
                if (getCachedEndpoints().isEmpty())
                    throw e;
            }
        }

        // Returns the live map rather than a copy; a later setEndpoints assigns a new map, so a
        // caller keeps the map it was given.
        return _endpoints;
    }

    public Map<String, String> getCachedEndpoints() {
        if (_endpoints.isEmpty()) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            // Every value in ConfigurationPrefs is written with putString by setEndpoints, which
            // is what makes the String cast hold.
            @SuppressWarnings({"unchecked", "UncheckedType"}) Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
            if (endpoints != null && !endpoints.isEmpty())
                _endpoints.putAll(endpoints);
        }

        return _endpoints;
    }

    public synchronized void refreshEndpoints(String url) throws IOException {

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
		if (MainApplication.isPerformance()) {
			PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" +
					PerformanceLogger.URL+ url);
		}

        List<NameValuePair> queryParams = new ArrayList<>();
        queryParams.add(new NameValuePair("role", "viewer"));

        // The request path is url + "/1?" followed by the encoded role=viewer parameter.
        Request.Builder builder = _httpUtils.createRequestBuilder()
				.url(url + "/1?" + _httpUtils.encodeUrlParameters(queryParams))
				.get();
		Request request = builder.build();

		// Runs synchronously on the calling thread, holding this object's lock for the whole
		// network round trip.
		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody responseBody = response.body();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
		if (MainApplication.isPerformance()) {
			PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" +
					PerformanceLogger.URL+ url);
		}

		try {
			// A status outside 200-299 becomes an IOException carrying the body text, which
			// getEndpoints treats as a failed fetch.
			if (!response.isSuccessful())
				//noinspection ConstantConditions
				throw new IOException(responseBody.string());
			setEndpoints(_configParser.parseViewerRoles(responseBody.byteStream()));
		} finally {
			if (responseBody != null) {
				responseBody.close();
			}
		}
    }

    private synchronized void setEndpoints(Map<String, String> endpoints) {
        // An equal map skips the write. A changed but empty map throws IllegalArgumentException,
        // which propagates through refreshEndpoints and getEndpoints because getEndpoints catches
        // only IOException.
        if (endpoints == null || !endpoints.equals(_endpoints)) {
            if (endpoints == null || endpoints.isEmpty())
                throw new IllegalArgumentException("Endpoints shouldn't be null");

            // A fresh map is assigned instead of clearing and refilling the old one, so readers
            // never see it half filled.
            _endpoints = new ConcurrentHashMap<>(endpoints);

            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first drops keys that are absent from the new set; apply then persists the
            // edits asynchronously.
            editor.clear();
            for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
    }
}
