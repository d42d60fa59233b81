/*
 * Reads and writes values in the app's default SharedPreferences, which are fetched once through
 * the injected factory and cached. Overloads that take an int treat it as a string resource id and
 * resolve it to the key through the application context.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.SharedPreferences;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

	/**
	 * These are resource ids meant for the int overloads, not preference keys.
	 */
	public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;
	public static final int PUSH_ENABLED_STATUS = R.string.pref_push_notification;
	public static final int METERED_DOWNLOAD_STATUS = R.string.pref_metered_download;

	private SharedPreferences _sharedPreferences = null;
	private SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}
	
	public SharedPreferences getSharedPreferences() {
		if (_sharedPreferences == null) {
			// The first access fetches the preferences and caches them for all later calls.
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
		return _sharedPreferences;
	}
	
	public void setString(String name,String value) {
		// apply() updates memory at once and writes to disk asynchronously.
		getSharedPreferences().edit().putString(name, value).apply();
	}
	
	public void setBoolean(int id, boolean value) {
		String name = MainApplication.getAppContext().getString(id);
		setBoolean(name,value);
	}
	
	public void setBoolean(String name, boolean value) {
		getSharedPreferences().edit().putBoolean(name, value).apply();
	}
	
	public String getString(String name) {
		// Returns null for a missing key, so callers can tell an unset value apart from a stored
		// one.
		return getSharedPreferences().contains(name)?getSharedPreferences().getString(name,null):null;
	}
	
	public Boolean getBoolean(int id) {
		String name = MainApplication.getAppContext().getString(id);
		return getBoolean(name);
	}
	
	public Boolean getBoolean(String name) {
		// The null return for a missing key keeps "unset" separate from a stored false; the
		// overload below returns defValue instead.
		return getSharedPreferences().contains(name)?getSharedPreferences().getBoolean(name,false):null;
	}
		
	public boolean getBoolean(String name,boolean defValue) {
		return getSharedPreferences().getBoolean(name,defValue);
	}

}
