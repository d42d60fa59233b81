/*
 * Cordova plugin that answers the web app's getApplicationInfo request. It returns the package
 * name, the version name, the viewer version, two publication feature flags and the push token.
 * initialize must run first: it sets the web view context through the base class, injects
 * _pushService from the application graph, and caches the package info and the current
 * publication. execute then only reads those cached values.
 */
package com.albevio.dexter.android.walsworth.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin {

	/**
	 * Null until initialize succeeds; while null, getApplicationInfo is treated as unsupported.
	 */
	private PackageInfo _packageInfo;
    private Publication _publication;

	/**
	 * Filled by the application graph's inject call inside initialize, not by the constructor.
	 */
	@Inject PushService _pushService;
	
	public CQMApplication() {
		_packageInfo = null;
		_publication = null;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView) {
		// Must come first because it sets _dpsWebViewContext, which is checked right below.
		super.initialize(cordova, cordovaWebView);
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (_dpsWebViewContext != null) {
			CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
			Activity activity = collectionContext.getActivity();
            // Read once here; later changes to the current publication are not picked up.
            _publication = collectionContext.getPublication().getCurrent();
			try {
				// Flags 0 request only the basic package fields, which are all that execute reads.
				_packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				// Leaves _packageInfo null, so later getApplicationInfo calls fall through to the
				// unsupported branch.
				DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
			}
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean processed = true;
		// When package info is missing, this action drops into the else branch, is logged as
		// unsupported and returns false.
		if ("getApplicationInfo".equals(action) && _packageInfo != null) {
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");

			JSONObject response = new JSONObject();
			response.put("id", _packageInfo.applicationInfo.packageName);
			response.put("version", _packageInfo.versionName);
			response.put("runtimeVersion", MainApplication.getViewerVersion());
				
			// Without a publication, both feature flags report false instead of failing.
			response.put("isSocialSharingEnabled", _publication != null && _publication.isSocialSharingEnabled());
            response.put("isAppSearchEnabled", _publication != null && _publication.isSearchEnabled());
			response.put("pushNotificationToken", _pushService.getFcmToken());
			callbackContext.success(response);
		} else if ("watchApplicationInfo".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");

			// No result is sent; the callback is just kept open.
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			// NO_RESULT with keepCallback leaves the JavaScript callback registered instead of
			// completing it.
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
			// False tells Cordova the action was not handled.
			processed = false;
		}
		return processed;
	}
}
