/*
 * Maps request URLs to bundled Cordova script assets. The first lookup fills a shared list with
 * cordova.js, cordova_plugins.js and each name taken from a line of the www/cordova_plugins.js
 * asset that matches the "file" pattern, and later lookups reuse that list. getPluginJSAssetPath
 * returns "www/" plus the first listed name that the URL ends with, or null when none match.
 */
package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsPluginJSInterceptor {
    /**
     * Static, so every instance shares one list, and it is filled only once per process.
     */
    private static List<String> _pluginJSList = new ArrayList<String>();
    private static final Pattern _pattern = Pattern.compile("\"file\": ");
    /**
     * A single matcher that initialize resets for each line it reads.
     */
    private static final Matcher _matcher = _pattern.matcher("");
    /**
     * Set to true on the first initialize call before any reading, so a failed read is not tried
     * again.
     */
    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor() {
        super();
    }

    public String getPluginJSAssetPath(String url) {
        initialize();

        for (String pluginFile : _pluginJSList) {
            // Example: a URL ending in cordova.js returns www/cordova.js. The list is scanned in
            // insertion order, and the first name the URL ends with wins.
            if (url.endsWith(pluginFile)) {
                return "www/" + pluginFile;
            }
        }
        return null;
    }

    private synchronized void initialize() {
        if (!_initialized.getAndSet(true)) {
            InputStream is = null;
            try {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");

                is = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    // Collect the plugin file names listed as "file": "..." entries
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        _matcher.reset(line);
                        if (_matcher.find()) {
                            // Example: for the line `    "file": "plugins/x/y.js",` end() points
                            // just past the space, +1 skips the opening quote, and length-2 drops
                            // the closing quote and trailing comma, leaving plugins/x/y.js.
                            String pluginFile = line.substring(_matcher.end() + 1, line.length() - 2);
                            _pluginJSList.add(pluginFile);
                        }
                    }
                }
            } catch (IOException e) {
                // After a read error the list keeps the two base names and any entries already
                // added.
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            } finally {
                // Close input stream
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                }
            }
        }
    }

}
