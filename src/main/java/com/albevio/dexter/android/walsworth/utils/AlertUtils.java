/*
 * Builds the app's styled alert dialog on whichever activity is current. createAlertBuilder reads
 * the settings style from the injected chrome customization and passes it, with the font
 * utilities, to a new ChromeAlertDialog. When no activity is current it logs an error and returns
 * null, so callers must check the result.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.Activity;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.chrome.ChromeAlertDialog;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
 
    /**
     * The fields are package-private so the injector can fill them after the constructor runs;
     * they are still null inside the constructor.
     */
    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    @Inject
    public AlertUtils() {

    }

    public ChromeAlertDialog createAlertBuilder() {
        ChromeAlertDialog dialog;
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            ChromeStyleDescriptor ccsd = _chromeCustomization
                    .getStyleDescriptorFor(ChromeViewType.SETTINGS);
            dialog = new ChromeAlertDialog(MainApplication.getCurrentActivity(), ccsd, _fontUtils);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            dialog = null;
        }
        return dialog;
    }
}
