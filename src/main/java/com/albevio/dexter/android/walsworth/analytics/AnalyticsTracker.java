/*
 * Application-wide front end to the Adobe Mobile analytics library. Public tracking methods wrap
 * their data in an AnalyticsEvent and hand it to sendMessageToLibrary, which adds network and
 * orientation details and posts the event as a message to a lazily created AnalyticsEventHandler.
 * The class also owns the user's tracking consent, kept in _optInStatus and resolved by
 * setPrivacyStatus from the user's answer, the saved preference or a default. It shows the opt-in
 * dialog that records that answer, and combineMetrics merges the metric maps callers pass in.
 */
package com.albevio.dexter.android.walsworth.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.parser.OverlayType;
import com.albevio.dexter.android.walsworth.chrome.ChromeAlertDialog;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.AlertUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsTracker {

	@Inject PreferencesService _preferencesService;
	@Inject NetworkUtils _networkUtils;
	@Inject AlertUtils _alertUtils;
	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;

	private AlertDialog _alertDialog;
	/**
	 * Activity the current dialog was built for; a different activity forces a rebuild.
	 */
	private Activity _cachedActivity = null;
	private AnalyticsEventHandler _analyticsHandler;
	/**
	 * False until setPrivacyStatus first runs, so isOptedIn reports false before then.
	 */
	private boolean _optInStatus = false;
	private boolean _isHandlerInitialized = false;

	/**
	 * Guards the lazy creation of _analyticsHandler in sendMessageToLibrary.
	 */
	private final Object _handlerLock = new Object();

	@Inject public AnalyticsTracker() { }

	/**
	 * toString returns the label given here rather than the constant name, so tracked data holds
	 * values such as "InAppViewer".
	 */
	public enum UrlDestination { 
		IN_APP_VIEWER("InAppViewer"),
		IN_DEVICE_BROWSER("InDeviceBrowser"),
		IN_WEB_VIEWER("InWebViewer");

		private String _destination;

		private UrlDestination(String destination) { _destination = destination; }

		@Override
		public String toString() { return _destination; }
	}

	/**
	 * True only when the ShowOptInDialog setting is true, the app is not a preview build, and no
	 * choice has been saved yet; a missing setting counts as false.
	 */
	public boolean isOptInDialogRequired() { 
		Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		return (confStatus != null && confStatus == true) && 
				!_settingsService.isPreview() && 
				_preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null;
	}

	/**
	 * A null argument means no fresh answer: the saved choice wins, and with none saved the
	 * default is opted in, except in preview, where it is opted out. Every call, whichever branch
	 * it takes, ends by sending a SET_PRIVACY event with the result.
	 */
	public void setPrivacyStatus(Boolean userHasOptedIn) { 
		if(userHasOptedIn == null) { 
			Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);

			if(savedOptInStatus == null) {
				if (_settingsService.isPreview()) { 
					_optInStatus = false;
				}
				else { 
					_optInStatus = true;
				}
			} else { _optInStatus = savedOptInStatus; }
		} 
		else { 
			if(userHasOptedIn) { _optInStatus = true; }
			else { _optInStatus = false; }
		}

		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
		event.configValue = _optInStatus;
		sendMessageToLibrary(event);
	}

	public boolean isOptedIn() { return _optInStatus; }

	public void showEnableUsageTrackerPrompt(final Activity activity) { 
		// A new dialog is built when none exists or when it belongs to another activity; otherwise
		// the existing one is just shown again if hidden.
		if(_alertDialog == null || activity != _cachedActivity) {
			//Make sure to dismiss the old one first.
			dismissEnableUsageTrackerPrompt();

			ChromeAlertDialog builder = _alertUtils.createAlertBuilder();
			builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
			builder.setMessage((activity.getResources().getString(R.string.alert_enable_tracking)));
			builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					_preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
					setPrivacyStatus(true);
				}
			});

			builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					_preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
					setPrivacyStatus(false);
				}
			});
			// Not cancelable, so the dialog closes only through one of the two buttons, each of
			// which saves the choice before applying it.
			builder.setCancelable(false);
			_alertDialog = builder.show();
			_cachedActivity = activity;
		}
		else if (!_alertDialog.isShowing()) { 
			_alertDialog.show(); 
		}
	}

	/**
	 * Dismiss the privacy opt-in dialog if it is currently showing.
	 */
	public void dismissEnableUsageTrackerPrompt() { 
		if(_alertDialog != null) { 
			_alertDialog.dismiss();
			_alertDialog = null;
		}
		// Cleared even when no dialog exists, so the next show call always builds a fresh dialog.
		_cachedActivity = null;
	}

	/**
	 * Returns the analytics tracking identifier, falling back to the Marketing Cloud id. May return null.
	 */
	public static String getTrackingIdentifier() { 
		String identifier = Analytics.getTrackingIdentifier();
		if(identifier == null) {
			identifier = Visitor.getMarketingCloudId();
		}
		
		return identifier;
	}

	/**
	 * Preflight builds always use the platform ANDROID_ID; other builds prefer the analytics
	 * identifier and fall back to ANDROID_ID when it is null.
	 */
	public String getDeviceId() {
		String deviceId;
		if (MainApplication.isPreflight()) {
			deviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} else {
			deviceId = getTrackingIdentifier();
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}

		return deviceId;
	}

	/**
	 * Creates a new event to set the push identifier.
	 */
	public void setPushIdentifier(String token) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
		event.pushIdentifier = token;
		sendMessageToLibrary(event);
	}
	/**
	 * Tracks an action in the app. 
	 */
	public void trackAction(String eventName, Map<String, Object>... eventData) {
		Map<String, Object> dataToSend = combineMetrics(eventData);
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, eventName, dataToSend));
	}

	/**
	 * Tracks a state change in the app.
	 */
	public void trackState(String stateName, String pageName, Map<String, Object>... stateData) {
		Map<String, Object> dataToSend = combineMetrics(stateData);
		// The state name is stored under both keys, overwriting any caller-supplied values for
		// them.
		dataToSend.put("dps.state", stateName);
		dataToSend.put("dps.event", stateName);
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, dataToSend, pageName));
	}

	/**
	 * Tracks a media event.
	 */
	public void trackMedia(String stateName, Map<String, Object>... data) { 
		Map<String, Object> dataToSend = combineMetrics(data);
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, stateName, dataToSend));
	}

	/**
	 * Track when an application is launched.
	 */
	public void trackApplicationLaunched(Context context) { 
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH); 
		event.context = context;
		sendMessageToLibrary(event);
	}

	public void onActivityResume(Activity activity) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME); 
		event.activity = activity;
		sendMessageToLibrary(event);
	}

	public void onActivityPause() { 
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
		sendMessageToLibrary(event);
	}

	/**
	 * Tracks a click on a URL.
     *
	 * @param url        click URL
	 * @param urlDestination  where the URL is opened
	 * @param eventData      additional metrics
	 */
	public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... eventData) {
		Map<String, Object> dataToSend = combineMetrics(eventData);

		// combineMetrics returns null only when the varargs array itself is null; that path starts
		// a new map and also tags it with the application rich type.
		if (null == dataToSend) {
			dataToSend = new ConcurrentHashMap<String, Object>();
			dataToSend.put("dps.rich.type", OverlayType.APPLICATION);
		}

		dataToSend.put("dps.rich.url", url);
		dataToSend.put("dps.rich.destination", urlDestination);
		// Passing the map as the only extra argument makes trackAction copy it into another map
		// before sending.
		trackAction("URLClick", dataToSend);
	}

	private void sendMessageToLibrary(AnalyticsEvent event) {
		// Concurrent first calls create only one handler, because the check and the creation share
		// the lock.
		synchronized (_handlerLock) {
			if (!_isHandlerInitialized) {
				_analyticsHandler = new AnalyticsEventHandler(this);
				_isHandlerInitialized = true;
			}
		}

		// Network and orientation are captured at send time, not when the caller built the event.
		event.addNetwork(_networkUtils.isOnline());
		event.addOrientation(_deviceUtils.getCurrentOrientation());

		if (event.eventData != null) { 
			DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s", event.type, event.eventName, event.eventData.toString()); 
		}
		else { 
			DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data", event.type, event.eventName); 
		}
		
		Message msg = new Message();
		// The event rides in obj, and what is set to 1 for every event regardless of type.
		msg.what = 1;
		msg.obj = event;
		_analyticsHandler.sendMessage(msg);
	}

	/**
	 * Merges maps in argument order into a new ConcurrentHashMap, so later maps overwrite earlier
	 * keys: {a=1} then {a=2, b=3} gives {a=2, b=3}. With no maps the result is empty, not null.
	 * ConcurrentHashMap rejects null keys and values, so a map holding a null throws
	 * NullPointerException, as does a null element in the array.
	 */
	public static Map<String, Object> combineMetrics(Map<String, Object>... dataMaps) {
		Map<String, Object> dataToSend = null;
		if (null != dataMaps) {
			dataToSend = new ConcurrentHashMap<String, Object>();
			for (Map<String, Object> dataMap : dataMaps) {
				dataToSend.putAll(dataMap);
			}
		}
		return dataToSend;
	}
}
