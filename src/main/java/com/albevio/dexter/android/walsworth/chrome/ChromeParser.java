/*
 * Turns the JSON theme manifest into a ChromeThemeDescriptor in one pass. parseThemeFile reads the
 * whole stream into a tree, then fills in the name, a map from style name to descriptor, and the
 * views map, where each key holds a map from view name to style name. It also fills in the two
 * visibility strings, the HUD visibility map and the pinch-zoom setting. Small helpers convert
 * single JSON nodes and return null or an empty map, without throwing, when a value is absent or
 * of the wrong type. ChromeCustomization later looks up the "defaultStyles" entry of views and
 * fills null style fields from parent styles.
 */
package com.albevio.dexter.android.walsworth.chrome;

import android.graphics.Color;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles parsing the app's style file (<code>appTheme-manifest.json</code>) into a ChromeThemeDescriptor object.
 *
 * Colors, floats, integers and strings that are missing or not correct in the json file are set to null.
 */
@Singleton
public class ChromeParser {
    /**
     * Accepts only "#" followed by exactly six or exactly three hex digits, in either case, so
     * forms such as "#80ff0000" or "red" fail here and the color becomes null.
     */
    private static final Pattern _colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    /**
     * One mapper is shared by every parse made through this instance.
     */
    private ObjectMapper _objectMapper = new ObjectMapper();

    @Inject
    public ChromeParser() {
    }

    /**
     * Parses through an appTheme-manifest.json file and creates a ChromeThemeDescriptor from it.
     * @param appThemeManifestDataStream An InputStream from a appTheme-manifest.json file.
     * @return Returns a ChromeThemeDescriptor holding the styles, views and settings read from the file.
     * @throws IOException if the stream cannot be read or parsed
     */
    public ChromeThemeDescriptor parseThemeFile(InputStream appThemeManifestDataStream) throws IOException {
        ChromeThemeDescriptor themeDescriptor = new ChromeThemeDescriptor();

        // Malformed JSON surfaces here as an IOException, so no partly filled descriptor is
        // returned.
        JsonNode rootNode = _objectMapper.readTree(appThemeManifestDataStream);
        // path() gives a missing node rather than null for an absent key, and textValue() gives
        // null for anything that is not a JSON string, so a missing or numeric name becomes null.
        themeDescriptor.name = rootNode.path("name").textValue();

        // Read the styles into the ChromeThemeDescriptor
        JsonNode stylesListNode = rootNode.path("styles");
        // Since path() never returns null, the MissingNode test is what detects an absent "styles"
        // key, and then the field is not assigned. A present value that is not an object gives an
        // empty map, because fields() then iterates nothing.
        if(stylesListNode != null && !(stylesListNode instanceof MissingNode)) {
            themeDescriptor.styles = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> styleIterator = stylesListNode.fields();
            while(styleIterator.hasNext()) {
                Map.Entry<String, JsonNode> currentNode = styleIterator.next();

                ChromeStyleDescriptor chromeStyleDescriptor = parseChromeStyleDescriptor(currentNode.getValue());
                if(chromeStyleDescriptor != null) {
                    themeDescriptor.styles.put(currentNode.getKey(), chromeStyleDescriptor);
                }
            }
        }

        // Read the views into the ChromeThemeDescriptor
        JsonNode viewListNode = rootNode.path("views");
        if(viewListNode != null && !(viewListNode instanceof MissingNode)) {
            themeDescriptor.views = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> viewIterator = viewListNode.fields();
            while(viewIterator.hasNext()) {
                Map.Entry<String, JsonNode> currentNode = viewIterator.next();
                // Every key under views is stored even when its array yields no pairs, so a lookup
                // finds an empty map rather than null.
                Map<String, String> viewStyleMap = parseViewStyleArray(currentNode.getValue());
                themeDescriptor.views.put(currentNode.getKey(), viewStyleMap);
            }
        }

        // Kept as the raw string, since ChromeCustomization treats only the exact value "hidden"
        // as hiding the drawer.
        themeDescriptor.menuVisibility =  rootNode.path("menuVisibility").textValue();

        themeDescriptor.signInVisibility = rootNode.path("signInVisibility").textValue();

        themeDescriptor.hudVisiblity = parseHudVisibility(rootNode.path("hudVisibility"));

        // Yields either a String or a Map, which ChromeCustomization tells apart with instanceof.
        themeDescriptor.pinchZoom = parsePinchZoom(rootNode.path("pinchZoom"));

        return themeDescriptor;
    }

    /**
     * Each property is read on its own and left null when absent or invalid. A null means the
     * value is inherited once ChromeCustomization resolves the style against its parents, so this
     * method always returns a descriptor.
     */
    private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode styleNode) {
        ChromeStyleDescriptor styleDescriptor = new ChromeStyleDescriptor();
        styleDescriptor.backgroundColor = parseColor(styleNode.path("background-color"));
        styleDescriptor.backgroundOpacity = parseFloat(styleNode.path("background-opacity"));

        styleDescriptor.primaryColor = parseColor(styleNode.path("primary-color"));
        styleDescriptor.primaryOpacity = parseFloat(styleNode.path("primary-opacity"));

        styleDescriptor.secondaryColor = parseColor(styleNode.path("secondary-color"));
        styleDescriptor.secondaryOpacity = parseFloat(styleNode.path("secondary-opacity"));

        styleDescriptor.fontFace = styleNode.path("font-face").textValue();
        styleDescriptor.fontColor = parseColor(styleNode.path("font-color"));
        styleDescriptor.fontOpacity = parseFloat(styleNode.path("font-opacity"));
        styleDescriptor.fontSize = parseInt(styleNode.path("font-size"));

        styleDescriptor.fontColorHighlighted = parseColor(styleNode.path("font-color-highlighted"));
        styleDescriptor.fontFaceHighlighted = styleNode.path("font-face-highlighted").textValue();
        styleDescriptor.fontOpacityHighlighted = parseFloat(styleNode.path("font-opacity-highlighted"));

        styleDescriptor.selectionColor = parseColor(styleNode.path("selection-color"));
        styleDescriptor.selectionOpacity = parseFloat(styleNode.path("selection-opacity"));

        // bar-style must be a JSON integer, and ChromeDrawerDivider hides itself when it is 0.
        styleDescriptor.barStyle = parseInt(styleNode.path("bar-style"));

        styleDescriptor.hyperlinkFontColor = parseColor(styleNode.path("hyperlink-font-color"));
        styleDescriptor.hyperlinkFontFace = styleNode.path("hyperlink-font-face").textValue();
        styleDescriptor.hyperlinkFontOpacity = parseFloat(styleNode.path("hyperlink-font-opacity"));

        return styleDescriptor;
    }

    private Map<String, String> parseViewStyleArray(JsonNode viewStyleArrayNode) {
        HashMap<String, String> viewStyleHashMap = new HashMap<String, String>();

        // A value that is not an array gives an empty map. Items without a textual "view" and
        // "style" are dropped, and a repeated view name keeps the style of its last item:
        // [{"view":"a","style":"x"},{"view":"a","style":"y"}] maps a to y.
        if(viewStyleArrayNode.isArray()) {
            for(int i = 0; i < viewStyleArrayNode.size(); i++) {
                final JsonNode arrayItemNode = viewStyleArrayNode.get(i);
                String viewName = arrayItemNode.path("view").textValue();
                String styleName = arrayItemNode.path("style").textValue();
                if(viewName != null && styleName != null) {
                    viewStyleHashMap.put(viewName, styleName);
                }
            }
        }

        return viewStyleHashMap;
    }

    private Map<String, String> parseHudVisibility(JsonNode hudVisibilityNode) {
        Map<String, String> hudVisibilityMap = null;
        // The node from path() is never null, so an absent or non-object hudVisibility yields no
        // fields. The map then ends empty and becomes null below, which makes ChromeCustomization
        // report DEFAULT.
        if(hudVisibilityNode != null) {
            hudVisibilityMap = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> deviceVisibilityIterator = hudVisibilityNode.fields();
            while(deviceVisibilityIterator.hasNext()) {
                Map.Entry<String, JsonNode> currentDeviceVisibility = deviceVisibilityIterator.next();
                // Non-string values, such as numbers or nested objects, give null here and are
                // logged and skipped.
                String visibilityValue = currentDeviceVisibility.getValue().textValue();
                if(!Strings.isNullOrEmpty(visibilityValue)) {
                    hudVisibilityMap.put(currentDeviceVisibility.getKey(), visibilityValue);
                } else {
                    DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
                }
            }

            if(hudVisibilityMap.isEmpty()) {
                hudVisibilityMap = null;
            }
        }
        return hudVisibilityMap;
    }


    private Object parsePinchZoom(JsonNode pinchZoomNode){
        Object pinchZoomObj = null;

        if (pinchZoomNode != null){
            // An absent key is not textual, so it falls to the map branch and produces an empty
            // map rather than null. With no "off" entry, ChromeCustomization then leaves pinch
            // zoom enabled.
            if (pinchZoomNode.isTextual()) {

                // get just a string for on off setting
                pinchZoomObj = pinchZoomNode.textValue();

            } else {

                // json node has a hashmap so get the different pinch zoom settings for article types
                Map<String, String> pinchZoomHashMap = new HashMap<>();
                Iterator<Map.Entry<String, JsonNode>> pinchZoomIterator = pinchZoomNode.fields();
                while(pinchZoomIterator.hasNext()) {

                    Map.Entry<String, JsonNode> currentIteration = pinchZoomIterator.next();
                    String hashMapValue = currentIteration.getValue().textValue(); // skip values that are missing or empty
                    if(!Strings.isNullOrEmpty(hashMapValue)) {
                        pinchZoomHashMap.put(currentIteration.getKey(), hashMapValue);
                    } else {
                        DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid pinch zoom value.");
                    }
                }
                pinchZoomObj = pinchZoomHashMap;
            }
        }


        return pinchZoomObj;
    }

    private Integer parseColor(JsonNode colorNode) {
        Integer colorValue = null;

        String htmlColor = colorNode.textValue();
        if(htmlColor != null && _colorPattern.matcher(htmlColor).matches()) {
            // For example, "#1a3" becomes "#11aa33".
            if(htmlColor.length() == 4) {
                // Expand shorthand #RGB to #RRGGBB, the form Color.parseColor accepts
                htmlColor = "#" + htmlColor.charAt(1) + htmlColor.charAt(1) + htmlColor.charAt(2) + htmlColor.charAt(2)
                        + htmlColor.charAt(3) + htmlColor.charAt(3);
            }
            // For six digits Color.parseColor returns a packed ARGB int with full alpha: "#ff0000"
            // becomes 0xFFFF0000.
            colorValue = Color.parseColor(htmlColor);
        }

        return colorValue;
    }

    private Float parseFloat(JsonNode floatNode) {
        Float floatValue = null;

        // isNumber accepts integers too, so 1 becomes 1.0f, while the string "0.5" is rejected and
        // yields null.
        if(floatNode != null && floatNode.isNumber()) {
            floatValue = floatNode.floatValue();
        }

        return floatValue;
    }

    private Integer parseInt(JsonNode intNode) {
        Integer intValue = null;

        // isInt is true only for integer nodes that fit in an int, so 12.0, "12" or a value past
        // the int range all yield null.
        if(intNode != null && intNode.isInt()) {
            intValue = intNode.intValue();
        }

        return intValue;
    }
}
