/*
 * Opens a Uri in another app through Android ACTION_VIEW intents and can record http link clicks.
 * handleUriWithAnalytics tracks the click and passes on to handleUri. handleUri first tries the
 * URL-escaped form of a missing file path, then reads the MIME type and builds the intents. Local
 * HTML files try a Chrome intent and then the stock browser, and everything else gets one generic
 * view intent. Each intent goes through handleIntent, which needs a current activity and starts
 * only intents that the package manager can resolve.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.articlemodel.parser.OverlayType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {
    @Inject FileUtils _fileUtils;
    @Inject UriUtils _uriUtils;
    @Inject AnalyticsTracker _tracker;

    @Inject
    public ExternalIntentHandler() {
        // Self-injection from the application graph makes a handler created with new usable
        // without the adapter.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /** Handles opening external links and logging as appropriate. See #handleUri for call to another app. Returns whether the intent was handled. **/
    public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType) {
        // Only http uris are tracked, always with the in-device browser destination, and every uri
        // then goes to handleUri.
        if (UriUtils.isHttpUri(uri)) {
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }
        return handleUri(uri);
    }

    /**
     * Opens the specified uri in a compatible application.
     *
     * @param uri the uri to open
     * @return true if an external intent is found, else false
     */
    public boolean handleUri(Uri uri) {
        boolean result = false;

        boolean isFileUri = UriUtils.isFileUri(uri);
        if (isFileUri) {
            String path = uri.getPath();
            File originalFile = new File(path);
            // A missing file gets one retry under its escaped path, so a file stored as
            // "my%20page.html" is still found when the uri path reads "my page.html".
            if (!_fileUtils.fileExists(originalFile)) {
                String escapedPath = _fileUtils.getEscapedPath(path);
                // If escaping changed nothing there is no second candidate, so the method returns
                // false without checking the same path twice.
                if (path.equals(escapedPath)) {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", path);
                    return result;
                }
                File escapedFile = new File(escapedPath);
                if (!_fileUtils.fileExists(escapedFile)) {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", path, escapedPath);
                    return result;
                }
                // The uri is replaced so that the MIME type and content uri below come from the
                // escaped file.
                uri = Uri.fromFile(escapedFile);
                DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", path, escapedPath);
            }
        }

        final String mimeType = UriUtils.getMimeType(uri);

        DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", uri, mimeType);
        // Only local files whose MIME type contains "html" in any case, e.g. text/html, take the
        // browser route. Remote html uses the generic intent.
        if (isFileUri && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");

            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            // The file uri is turned into a content uri with FLAG_GRANT_READ_URI_PERMISSION so
            // that the receiving app can read the file.
            Uri webViewTestUri = _uriUtils.getContentUriFromFileUri(uri);
            chromeIntent.setDataAndType(webViewTestUri, mimeType);
            chromeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(webViewTestUri, mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Because the OR short-circuits, the stock browser intent is tried only when the
            // Chrome intent is not handled.
            result = handleIntent(chromeIntent) || handleIntent(intent);
        } else {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Non-file uris such as http links are sent with data only, leaving the type for the
            // target app to work out.
            if (UriUtils.isFileUri(uri)) {
                Uri webViewTestUri = _uriUtils.getContentUriFromFileUri(uri);
                intent.setDataAndType(webViewTestUri, mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setData(uri);
            }
            result = handleIntent(intent);
        }


        if (!result) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", uri);
        }

        return result;
    }

    /**
     * Loads an intent. If there is a an application that can handle the intent the application
     * will be started and the method returns true, otherwise returns false.
     */
    public boolean handleIntent(Intent externalIntent) {
        boolean result = false;

        // The current activity is used as the context. With no activity, nothing is launched and
        // false is returned.
        Context context = MainApplication.getCurrentActivity();
        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", externalIntent.getDataString());
        } else {
            result = handleIntent(externalIntent, context);
        }

        return result;
    }

    private boolean handleIntent(final Intent externalIntent, final Context context) {
        boolean result = false;

        final PackageManager packageManager = context.getPackageManager();
        // A null or empty result means no installed activity matches, so startActivity is never
        // attempted.
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(externalIntent, 0);

        if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
            try {
                context.startActivity(externalIntent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            // Returns true even if startActivity threw ActivityNotFoundException, because a
            // resolving activity was found and the exception is only logged.
            result = true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + externalIntent.getDataString());
        }

        return result;
    }
}
