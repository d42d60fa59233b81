/*
 * Singleton wrapper that looks up SharedPreferences through the application context from
 * MainApplication.getAppContext(), which must be available before any call. It is injected into
 * PreferencesService so that preferences access goes through a replaceable object.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.albevio.dexter.android.walsworth.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory(){
    }

    public SharedPreferences getSharedPreferences(String name,int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name,mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
