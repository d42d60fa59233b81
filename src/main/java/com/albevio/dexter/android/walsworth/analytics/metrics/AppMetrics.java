/*
 * Builds the application-level analytics values once, in the constructor, from the build type,
 * viewer version, the app's own package name and label, and the given publication id. Each value
 * goes through setData, so it is stored under the "dps.app." key prefix, and null or blank values
 * leave no key.
 */
package com.albevio.dexter.android.walsworth.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.ConfigurationUtils;

/**
 * Holds the key value pairs representing an application's analytics information
 */
public class AppMetrics extends AnalyticsMetrics {

    /** Application prefix for analytics. */
    public static String APP_PREFIX = "dps.app.";

    /**
     * Instantiates an AppMetrics object for the given publication.
     */
    public AppMetrics(String publicationId) {
        super();

        Context context = MainApplication.getAppContext();

        // viewer type
        boolean isDevelopment = ConfigurationUtils.isDevelopmentBuild(context);
        // For example, a development build stores "dps.app.viewerType" = "Development".
        setData("viewerType", isDevelopment ? "Development" : "Distribution");

        // viewer version
        setData("viewerVer", MainApplication.getViewerVersion());

        // publication info
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        // pubName holds the Android package name, not a display name; the readable label goes into
        // pubTitle below.
        setData("pubName", packageName);
        setData("pubId", publicationId);

        // If the app's own package lookup fails, only pubTitle is left out and construction still
        // finishes.
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);

            setData("pubTitle", String.valueOf(packageManager.getApplicationLabel(appInfo)));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.albevio.dexter.android.walsworth.analytics.metrics.AnalyticsMetrics#getPrefix()
     */
    @Override
    public String getPrefix() {
        // Every getData and setData call prepends this prefix.
        return APP_PREFIX;
    }
}
