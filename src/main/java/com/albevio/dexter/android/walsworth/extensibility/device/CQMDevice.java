/*
 * Cordova plugin that answers getDeviceInfo with a class of "Tablet" or "Phone", chosen by
 * MainApplication.isTablet(). Any other action returns false so Cordova treats it as unhandled.
 */
package com.albevio.dexter.android.walsworth.extensibility.device;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean processed = false;
		if ("getDeviceInfo".equals(action)) {
			JSONObject response = new JSONObject();
			// The reply holds only this one key.
			response.put("class", (MainApplication.isTablet()) ? "Tablet" : "Phone");

			callbackContext.success(response);
			processed = true;
		}
		return processed;
	}
}
