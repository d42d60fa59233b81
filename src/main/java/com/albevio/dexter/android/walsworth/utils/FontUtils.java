package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtils {
    private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
    private static String FONT_FOLDER = "fonts/";
    private static String FILE_NAME_KEY = "fileName";
    private static String FONTS_KEY = "fonts";
    private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;
    /**
     * Static, so it is shared by every instance and keyed by asset path. Failed loads are not
     * stored, so they are retried on each call.
     */
    private static Hashtable<String, Typeface> _fontCache = new Hashtable<>();

    private boolean _initialized;
    // Mapping between font family names and file names
    private Map<String, String> _fontMapping;

    @Inject
    public FontUtils() {
        _initialized = false;
        _fontMapping = new HashMap<>();
    }

    /**
     * Gets a Typeface object from the cache. If the Typeface object doesnt exist, it
     * will be created and added to the cache.
     *
     * @param fontname the path to the font file within the assets folder.
     * @param context the context.
     * @return the Typeface for the specified font, or null if the asset cannot be opened.
     */
    public static Typeface getTypefaceFromCache(String fontname, Context context) {

        Typeface tf = _fontCache.get(fontname);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            } catch (Exception e) {
                // Any load failure returns null, not the default typeface.
                return null;
            }
            _fontCache.put(fontname, tf);
        }
        return tf;
    }

    /**
     * Returns a typeface for the specified postscript name.
     *
     * @param fontName the postscript name of the font.
     * @return a typeface for the specified postscript name.
     */
    public Typeface getFontFace(String fontName) {
        Typeface tf = null;

        // null font names fall back to the default typeface
        if (fontName == null) {
            tf = DEFAULT_TYPEFACE;
            return tf;
        }

        // The manifest is read once. The flag is set even if reading failed, so there is no retry.
        if (!_initialized) {
            buildFontMap();
            _initialized = true;
        }
        // Keys are lowercased on both sides, so font name lookup ignores case.
        String fileName = _fontMapping.get(fontName.toLowerCase());

        if (fileName == null) {
            tf = DEFAULT_TYPEFACE;
        } else {
            // A mapped name whose asset fails to load returns null, unlike an unmapped name.
            tf = getTypefaceFromCache(fileName, MainApplication.getAppContext());
        }

        return tf;
    }

    /**
     * Loads the font manifest file and builds a mapping between font names and files.
     */
    private void buildFontMap() {
        try {
            InputStream fontManifest = MainApplication.getAppContext().getAssets().open(FONT_MANIFEST_PATH);
            ObjectMapper objectMapper = new ObjectMapper();

            JsonNode manifestJson = objectMapper.readTree(fontManifest);
            JsonNode fonts = manifestJson.get(FONTS_KEY);
            Iterator<Map.Entry<String, JsonNode>> fieldsIterator = fonts.fields();

            while (fieldsIterator.hasNext()) {
                Map.Entry<String, JsonNode> field = fieldsIterator.next();
                String fontKey = field.getKey();
                JsonNode fontNode = field.getValue();
                // An entry without fileName yields "fonts/null".
                String fileName = FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();
                _fontMapping.put(fontKey.toLowerCase(), fileName);
            }
        } catch (IOException e) {
            // Only IOException is caught here.
            DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", e.getStackTrace());
        }
    }
}
