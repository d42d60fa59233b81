package com.albevio.dexter.android.walsworth.chrome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance holds the parsed theme. Every lookup reads _currentThemeDescriptor, so nothing is
 * customized until initStyles or initWithTheme has run.
 */
@Singleton
public class ChromeCustomization {

    @Inject
    ChromeParser _chromeParser;

    @Inject
    FontUtils _fontUtils;

    private ChromeThemeDescriptor _currentThemeDescriptor = null;
    private HudVisibility _currentPhoneHudVisibility = null;
    private HudVisibility _currentTabletHudVisibility = null;

    @Inject
    public ChromeCustomization() {
    }

    /**
     * A missing or unreadable asset only logs and keeps the current theme (null at start), so
     * every getter returns its default. Malformed JSON also lands in this catch, because Jackson's
     * parse exceptions are IOExceptions.
     */
    public void initStyles() {
        try {
            initWithTheme(_chromeParser.parseThemeFile(MainApplication.getApplication().getAppContext().getAssets().open("appTheme-manifest.json")));
        } catch (IOException ex) {
            DpsLog.i(DpsLogCategory.CHROME_CUSTOMIZATION, "Could not read %s from disk, app will not be customized", "appTheme-manifest.json");
        }
    }

    /**
     * The HUD caches were derived from the old theme, and getHudVisibility only recomputes a null
     * cache, so both must be cleared here.
     */
    void initWithTheme(ChromeThemeDescriptor theme) {
        _currentThemeDescriptor = theme;
        _currentPhoneHudVisibility = null;
        _currentTabletHudVisibility = null;
    }

    /**
     * Returns null when no theme, styles or views were parsed. Views map to style names through
     * the "defaultStyles" entry of views.
     */
    public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType view) {
        ChromeStyleDescriptor returnStyle = null;

        if(_currentThemeDescriptor != null && _currentThemeDescriptor.styles != null && _currentThemeDescriptor.views != null) {
            Map<String, ChromeStyleDescriptor> stylesMap = _currentThemeDescriptor.styles;
            Map<String, String> viewsMap = _currentThemeDescriptor.views.get("defaultStyles");

            // Get the style name for the specific view they requested
            String viewSpecificStyleName = viewsMap.get(view.toString());

            // APP_STYLE is returned as parsed and never resolved, because it is the root every
            // other style inherits from.
            if(Strings.isNullOrEmpty(viewSpecificStyleName) || view == ChromeViewType.APP_STYLE) {
                // Use the top-level style if there's no view-specific style or if they requested it
                String appStyleName = viewsMap.get(ChromeViewType.APP_STYLE.toString());
                returnStyle = stylesMap.get(appStyleName);
            } else {
                returnStyle = stylesMap.get(viewSpecificStyleName);
                // A style name that points at no entry in styles falls back to the app style
                // rather than returning null.
                if(returnStyle == null) {
                    // If no style was found for the view, use the top-level style
                    String appStyleName = viewsMap.get(ChromeViewType.APP_STYLE.toString());
                    returnStyle = stylesMap.get(appStyleName);
                } else if(returnStyle.isResolved == false) {
                    // If the style did exist but not all of its properties were defined, resolve those now containing their inherited values
                    if(view == ChromeViewType.SEARCH) {
                        // SEARCH inherits from the navigation bar style first, and SIGN_IN from
                        // the settings style. resolveStyle only fills null fields, so these
                        // parents win over the app style applied after them.
                        String navigationBarStyleName = viewsMap.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString());
                        ChromeStyleDescriptor navigationBarStyle = stylesMap.get(navigationBarStyleName);
                        resolveStyle(navigationBarStyle, returnStyle);
                    } else if(view == ChromeViewType.SIGN_IN) {
                        String settingsStyleName = viewsMap.get(ChromeViewType.SETTINGS.toString());
                        ChromeStyleDescriptor settingsStyle = stylesMap.get(settingsStyleName);
                        resolveStyle(settingsStyle, returnStyle);
                    }

                    String appStyleName = viewsMap.get(ChromeViewType.APP_STYLE.toString());
                    ChromeStyleDescriptor appStyle = stylesMap.get(appStyleName);
                    // For example, if the navigation bar sets a primary color and the app style
                    // sets a font size, the search style ends up with both.
                    resolveStyle(appStyle, returnStyle);
                    // Resolution writes into the descriptor stored in stylesMap, so this flag
                    // makes it run once; later calls return the filled-in object directly.
                    returnStyle.isResolved = true;
                }
            }
        }

        return returnStyle;
    }

    /**
     * For each ChromeView passed in, sets its style to the one connected to the ChromeViewType that is passed in.
     * @param viewType The type of view that the style should be retrieved from
     * @param views ChromeViews that are to have the style applied
     */
    public void registerViews(ChromeViewType viewType, ChromeView... views) {
        // If no style resolves, nothing is applied and the views keep their layout values.
        ChromeStyleDescriptor style = getStyleDescriptorFor(viewType);

        if(style != null) {
            for(int i = 0; i < views.length; i++) {
                ChromeView currentView = views[i];
                currentView.setCustomStyle(style, _fontUtils);
            }
        }
    }

    /**
     * For each View passed in, sets the background-color and background-opactiy to the values specified for the style connected to the ChromeViewType that
     * is passed in.
     * @param viewType The type of view that the style should be retrieved from
     * @param views The Views that should be customized
     */
    public void registerGenericView(ChromeViewType viewType, View... views) {
        ChromeStyleDescriptor style = getStyleDescriptorFor(viewType);

        if(style != null) {
            for(int i = 0; i < views.length; i++) {
                View currentView = views[i];
                if(style.backgroundColor != null) {
                    currentView.setBackgroundColor(style.backgroundColor);
                }
                if(style.backgroundOpacity != null) {
                    // setAlpha fades the whole view, children included, not only its background.
                    currentView.setAlpha(style.backgroundOpacity);
                }
            }
        }
    }

    /**
     * Returns null when viewType has no style, so callers need their own fallback. setBackground
     * selects the background color and opacity; otherwise primary ones are used.
     */
    public Drawable getCustomDrawable(ChromeViewType viewType, int drawableId, boolean setBackground) {
        Drawable drawable = null;
        ChromeStyleDescriptor style = getStyleDescriptorFor(viewType);

        if(style != null) {
            drawable = ContextCompat.getDrawable(MainApplication.getAppContext(), drawableId);

            if(setBackground) {
                if(style.backgroundColor != null) {
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other drawables loaded from the same resource.
                    drawable.mutate().setColorFilter(style.backgroundColor, PorterDuff.Mode.SRC_IN);
                }
                if(style.backgroundOpacity != null) {
                    // Theme opacity is 0..1 and Drawable alpha is 0..255. For example, 0.5 becomes
                    // 127 because the cast truncates.
                    int backgroundOpacity = (int) ((float) style.backgroundOpacity * 255);
                    drawable.mutate().setAlpha(backgroundOpacity);
                }
            } else {
                if(style.primaryColor != null) {
                    drawable.mutate().setColorFilter(style.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                if(style.primaryOpacity != null) {
                    int primaryOpacity = (int)(((float) style.primaryOpacity) * 255);
                    drawable.mutate().setAlpha(primaryOpacity);
                }
            }
        }

        return drawable;
    }

    public FontUtils getFontUtils() {
        return _fontUtils;
    }

    /**
     * Returns DEFAULT without a theme or hudVisibility block. Otherwise it reads the device key
     * ("tablet" or "phone") and falls back to "base".
     */
    public HudVisibility getHudVisibility() {
        HudVisibility visibility;

        if(_currentThemeDescriptor == null || _currentThemeDescriptor.hudVisiblity == null) {
            return HudVisibility.DEFAULT;
        }

        if(MainApplication.isTablet()) {
            // Cached per device class. parse never returns null, so the map is not read again
            // until initWithTheme clears the cache.
            if(_currentTabletHudVisibility == null) {
                String visibilityValue = _currentThemeDescriptor.hudVisiblity.get("tablet");

                if(Strings.isNullOrEmpty(visibilityValue)) {
                    visibilityValue = _currentThemeDescriptor.hudVisiblity.get("base");
                }

                // A value missing under both keys, or not one of the known strings, becomes
                // DEFAULT.
                _currentTabletHudVisibility = HudVisibility.parse(visibilityValue);
            }

            visibility = _currentTabletHudVisibility;
        } else {
            if(_currentPhoneHudVisibility == null) {
                String visibilityValue = _currentThemeDescriptor.hudVisiblity.get("phone");

                if(Strings.isNullOrEmpty(visibilityValue)) {
                    visibilityValue = _currentThemeDescriptor.hudVisiblity.get("base");
                }

                _currentPhoneHudVisibility = HudVisibility.parse(visibilityValue);
            }

            visibility = _currentPhoneHudVisibility;
        }

        return visibility;
    }

    /**
     * Looks up in the appTheme-manifest.json file if the app is set to pinch zoom or not. The theme json file allows
     * for all or some of the pinch zooms to be disabled in the app.
     *
     * The pinchZoom node in the json has two options
     * 1. Everything is not able to pinch off or on. Use "pinchZoom": "off" or "on".
     * 2. Some article types to be off and some on. "pinchZoom": { "pdf": "off", "html": "on" }
     *
     * This method will check what is in the json and return the correct value.
     *
     * @param articleType type of article you pass
     * @return true if the article type is able to pinch off or on depending on json. If the
     *         json is not correct there is will return true so the default setting is on.
     */
    public boolean shouldEnablePinchZoom(PinchZoomArticleType articleType){
        boolean enablePinchZoom = true;

        // pinchZoom is either a String for all articles or a Map keyed by the article type's
        // parseValue. Only an exact "off" disables zoom; any other value, or a type absent from
        // the map, leaves it enabled.
        if(_currentThemeDescriptor != null && _currentThemeDescriptor.pinchZoom != null && articleType != null) {
            Object pinchZoomSetting = _currentThemeDescriptor.pinchZoom;
            if ( pinchZoomSetting instanceof  String ){
                if (((String) pinchZoomSetting).equals("off")){
                    enablePinchZoom = false;
                }
            } else if ( pinchZoomSetting instanceof Map) {
                Map<String, String> hashMap = (Map)pinchZoomSetting;
                if( Objects.equals(hashMap.get(articleType.parseValue), "off")) {
                    enablePinchZoom = false;
                }
            }
        }

        return enablePinchZoom;
    }

    /**
     * Copies each listed field from baseStyle only where inheritingStyle has null. When called
     * with several bases in turn, the first base wins. A null baseStyle does nothing;
     * inheritingStyle must not be null.
     */
    static void resolveStyle(ChromeStyleDescriptor baseStyle, ChromeStyleDescriptor inheritingStyle) {
        if(baseStyle != null) {
            if(inheritingStyle.backgroundColor == null) {
                inheritingStyle.backgroundColor = baseStyle.backgroundColor;
            }
            if(inheritingStyle.primaryColor == null) {
                inheritingStyle.primaryColor = baseStyle.primaryColor;
            }
            if(inheritingStyle.secondaryColor == null) {
                inheritingStyle.secondaryColor = baseStyle.secondaryColor;
            }
            if(inheritingStyle.fontColor == null) {
                inheritingStyle.fontColor = baseStyle.fontColor;
            }
            if(inheritingStyle.fontColorHighlighted == null) {
                inheritingStyle.fontColorHighlighted = baseStyle.fontColorHighlighted;
            }
            if(inheritingStyle.hyperlinkFontColor == null) {
                inheritingStyle.hyperlinkFontColor = baseStyle.hyperlinkFontColor;
            }
            if(inheritingStyle.fontFace == null) {
                inheritingStyle.fontFace = baseStyle.fontFace;
            }
            if(inheritingStyle.fontFaceHighlighted == null) {
                inheritingStyle.fontFaceHighlighted = baseStyle.fontFaceHighlighted;
            }
            if(inheritingStyle.hyperlinkFontFace == null) {
                inheritingStyle.hyperlinkFontFace = baseStyle.hyperlinkFontFace;
            }
            if(inheritingStyle.selectionColor == null) {
                inheritingStyle.selectionColor = baseStyle.selectionColor;
            }
            if(inheritingStyle.backgroundOpacity == null) {
                inheritingStyle.backgroundOpacity = baseStyle.backgroundOpacity;
            }
            if(inheritingStyle.fontOpacityHighlighted == null) {
                inheritingStyle.fontOpacityHighlighted = baseStyle.fontOpacityHighlighted;
            }
            if(inheritingStyle.hyperlinkFontOpacity == null) {
                inheritingStyle.hyperlinkFontOpacity = baseStyle.hyperlinkFontOpacity;
            }
            if(inheritingStyle.primaryOpacity == null) {
                inheritingStyle.primaryOpacity = baseStyle.primaryOpacity;
            }
            if(inheritingStyle.secondaryOpacity == null) {
                inheritingStyle.secondaryOpacity = baseStyle.secondaryOpacity;
            }
            if(inheritingStyle.fontSize == null) {
                inheritingStyle.fontSize = baseStyle.fontSize;
            }
        }
    }

    public boolean shouldHideAuthenticationFromDrawer(){
        // Only the exact, case-sensitive string "hidden" hides sign-in; any other or absent value
        // keeps it.
        return _currentThemeDescriptor != null && _currentThemeDescriptor.signInVisibility != null && _currentThemeDescriptor.signInVisibility.equals("hidden");
    }

    /**
     * Same rule as sign-in: only "hidden" hides the drawer.
     */
    public boolean shouldHideDrawer(){
        return _currentThemeDescriptor != null && _currentThemeDescriptor.menuVisibility != null && _currentThemeDescriptor.menuVisibility.equals("hidden");
    }

    /**
     * Each constant carries the exact string used in the theme file.
     */
    public enum HudVisibility {
        ALWAYS_ON("always-on"),
        ALWAYS_OFF("always-off"),
        STATUS_BAR_ONLY("status-bar-only"),
        DEFAULT("default");

        public final String parseValue;

        private HudVisibility(String parseValue) {
            this.parseValue = parseValue;
        }

        public String toString() {
            return parseValue;
        }

        /**
         * The match is exact and case-sensitive. Null or unknown text logs and maps to DEFAULT, so
         * callers never get null.
         */
        public static HudVisibility parse(String parseValue) {
            for(HudVisibility value : HudVisibility.values()) {
                if(value.parseValue.equals(parseValue)) {
                    return value;
                }
            }

            DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", parseValue);
            return DEFAULT;
        }
    }

    /**
     * parseValue is the key looked up when pinchZoom is a per-type map.
     */
    public enum PinchZoomArticleType {
        RASTER("raster"),
        PDF("pdf"),
        HTML("html"),
        UNKNOWN("unknown");

        public final String parseValue;

        private PinchZoomArticleType(String textValue){
            this.parseValue = textValue;
        }

        @Override
        public String toString(){
            return this.parseValue;
        }

    }
}
