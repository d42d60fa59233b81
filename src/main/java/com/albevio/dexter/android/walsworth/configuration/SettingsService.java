/*
 * Serves app settings, read once from LocalSettingsReader as a string-keyed map, and derives
 * project, endpoint, URL and flag values from them. The typed getters parse the stored strings and
 * return null when a key is missing or its text does not parse. Endpoint lookups go through
 * ConfigurationService with the URL stored under "Endpoints/ConfigurationService", and isPreview
 * chooses the preview or live delivery key. The constructor schedules an endpoint fetch on the
 * background executor and listens for network changes. Each change reschedules the fetch until one
 * succeeds while online, and then the handler unregisters itself.
 */
package com.albevio.dexter.android.walsworth.configuration;

import android.content.Context;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.model.enums.Marketplace;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.BackdoorUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService
{
	private LocalSettingsReader      _localSettingsReader = null;
	private ConfigurationService     _configurationService = null;
	private Map<String, Object>      _settings = null;
	private NetworkUtils             _networkUtils = null;
	private BackgroundExecutor       _backgroundExecutor = null;
	private HttpUtils                _httpUtils = null;
	private PreferencesService       _preferencesService = null;

	/**
	 * Lazy caches where null means not yet computed; once set, they keep their value for the life
	 * of this singleton.
	 */
	private Boolean                  _isPreview = null;
	private Boolean                  _isPushEnabled = null;

	@Inject
	public SettingsService(
		LocalSettingsReader localSettingsReader,
		BackgroundExecutor backgroundExecutor,
		NetworkUtils networkUtils,
		BackdoorUtils backdoorUtils,
		ConfigurationService configurationService,
		HttpUtils httpUtils,
		PreferencesService preferencesService)
	{
		_localSettingsReader = localSettingsReader;
		_configurationService = configurationService;
		_networkUtils = networkUtils;
		_backgroundExecutor = backgroundExecutor;
		_httpUtils = httpUtils;
		_preferencesService = preferencesService;

		// The map must be loaded before isPreview is called below, because isPreview reads
		// ShowUnpublishedContent from it.
		_settings = _localSettingsReader.getSettings();

		// The handler and runnable are field initializers, which Java runs before this constructor
		// body, so both are non-null here; registering first means that a fetch made while offline
		// is retried on the next network change.
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_backgroundExecutor.execute(_refreshEndpointsRunnable);
		
		_httpUtils.setIsPreview(isPreview());
	}


	public String getString(String path)
	{
		// A missing key gives null; a value stored under the path that is not a String throws
		// ClassCastException.
		return (String) _settings.get(path);
	}

	public Integer getInteger(String path)
	{
		Integer result = null;
		String value = getString(path);

		if (value != null)
			result = Ints.tryParse(value);

		return result;
	}

	public Long getLong(String string)
	{
		Long result = null;
		String value = getString(string);

		if (value != null)
			result = Longs.tryParse(value);

		return result;
	}

	public Boolean getBoolean(String path)
	{
		Boolean result = null;
		String value = getString(path);

		if (value != null)
		{
			// Only "true" and "false", in any case, map to a value: "TRUE" gives true, while "yes"
			// or "1" give null.
			if ("true".equalsIgnoreCase(value))
				result = true;
			else if ("false".equalsIgnoreCase(value))
				result = false;
		}

		return result;
	}


	public String getProjectId()
	{
		// In preflight mode the project id comes from the stored preference instead of the
		// settings map.
		if (MainApplication.isPreflight())
			return _preferencesService.getString("PreflightPublication");

		return getString("ProjectId");
	}
	
	public String getConfigurationServiceUrl()
	{
		return getString("Endpoints/ConfigurationService");
	}

	public String getDeliveryEndpoint() throws IOException
	{
		// Each call asks ConfigurationService for the endpoint map and can throw IOException;
		// preview mode reads "preview_edge", otherwise "edge".
		return isPreview()
			? _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge")
			: _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
	}

	public String getCachedDeliveryEndpoint()
	{
		// Reads the cached endpoint map instead, so it declares no IOException and suits callers
		// on the UI thread.
		return isPreview()
			? _configurationService.getCachedEndpoints().get("preview_edge")
			: _configurationService.getCachedEndpoints().get("edge");
	}
	
	public String getEntitlementEndpoint() throws IOException
	{
		return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
	}

	public String getLoggingEndpoint() throws IOException
	{
		return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
	}

	public String getAuthEndpoint() throws IOException
	{
		return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
	}
	
	public boolean isProduction()
	{
		// Throws NullPointerException if the setting is absent; a URL containing "STAGE" or
		// "Jupiter" in any case counts as non-production.
		String configUrl = getConfigurationServiceUrl().toLowerCase();
		return !configUrl.contains("stage") && !configUrl.contains("jupiter");
	}

	public String getPublicationHref()
	{
		// For project "abc" on a tablet this gives
		// "/publication/abc?deviceSegment=tablet_android".
		return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
	}

	public String createDeliveryUrl(String relativePath) throws IOException
	{
		if (relativePath == null || relativePath.isEmpty())
			throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");

		String baseUrl = getDeliveryEndpoint();
		if (baseUrl == null)
			throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
		// Plain concatenation with no slash handling: a base ending in "/data" and the path
		// "/a.png" give ".../data/a.png".
		return baseUrl + relativePath;
	}
	public String createDeliveryUrlOnUiThread(String relativePath)
	{
		if (relativePath == null || relativePath.isEmpty())
			throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");

		String baseUrl = getCachedDeliveryEndpoint();
		// Returns null instead of throwing when no cached endpoint exists yet.
		return baseUrl == null
			? null
			: baseUrl + relativePath;
	}

	public String createDeliveryUrl(String currentPath, String relativePath) throws IOException
	{
		// Text containing ":" is treated as already absolute and returned unchanged. Text starting
		// with "/" is resolved against the delivery endpoint. Anything else is resolved against
		// the directory of currentPath: "a/b/page.html" with "img.png" gives "a/b/img.png". If
		// currentPath has no "/", lastIndexOf returns -1 and basePath is empty.
		if (!relativePath.contains(":"))
		{
			if (relativePath.startsWith("/"))
			{
				relativePath = createDeliveryUrl(relativePath);
			}
			else
			{
				String basePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
				relativePath = basePath + relativePath;
			}
		}
		return relativePath;
	}

	public Marketplace getMarketplace()
	{
		Marketplace marketplace;
		try
		{
			// Only the exact text "GooglePlay" gives GOOGLE; a missing setting makes equals throw
			// on null, and the catch turns that into NONE.
			if (getString("Marketplace")
					.equals("GooglePlay"))
				marketplace = Marketplace.GOOGLE;
			else
				marketplace = Marketplace.NONE;
		}
		catch (Throwable t)
		{
			marketplace = Marketplace.NONE;
		}

		return marketplace;
	}

	public boolean isPreview()
	{
		if (_isPreview == null)
		{
			// Preflight forces preview on; otherwise a missing or unparsable
			// ShowUnpublishedContent value counts as false.
			if (MainApplication.isPreflight())
				_isPreview = true;
			else
			{
				_isPreview = getBoolean("ShowUnpublishedContent");
				if (_isPreview == null)
					_isPreview = false;
			}
		}

		return _isPreview;
	}

	public boolean isPushEnabled()
	{
		if (_isPushEnabled == null)
		{
			Context context = MainApplication.getAppContext();
			Boolean devSettingPushEnabled = getBoolean("PushEnabled");
			String senderId = context.getString(R.string.fcm_defaultSenderId);
			String appId = context.getString(R.string.google_app_id);

			// Push is on only when PushEnabled is "true" and both resource strings are non-empty
			// and differ from their placeholder text.
			_isPushEnabled = devSettingPushEnabled != null &&
				devSettingPushEnabled &&
				!Strings.isNullOrEmpty(senderId) &&
				!senderId.equals("PUT_FCM_SENDER_ID_HERE") &&
				!Strings.isNullOrEmpty(appId) &&
				!appId.equals("PUT_GOOGLE_APP_ID_HERE");
		}

		return _isPushEnabled;
	}

	public String getSegmentName()
	{
		return MainApplication.isTablet() ? "tablet_android" : "phone_android";
	}

	private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
	{
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> data)
		{
			_backgroundExecutor.execute(_refreshEndpointsRunnable);
		}
	};

	private final Runnable _refreshEndpointsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// When offline nothing happens and the handler stays registered, so the next network
			// change tries again.
			if (_networkUtils.isOnline())
			{
				try
				{
					// The returned map is discarded, because the call is made only for its effect
					// inside ConfigurationService; an IOException skips the removal below, so a
					// later network change retries.
					_configurationService.getEndpoints(getConfigurationServiceUrl());
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
				catch (IOException e)
				{
				}
			}
		}
	};
}
