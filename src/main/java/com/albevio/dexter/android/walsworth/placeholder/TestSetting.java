/*
 * Lists the test switches whose on/off state TestService reads from and writes to the preferences
 * service. Each constant holds the preference key in its name field. The constant's own name, such
 * as FILL_SCREEN, is what a service action must match and what the notification shows.
 */
package com.albevio.dexter.android.walsworth.placeholder;

/* package */enum TestSetting {

    FILL_SCREEN("EnableArticleFillScreen"),
    SKIP_COLLECTION_BROWSE_PAGE("SkipCollectionBrowsePage"),
    ENABLE_PEEKABOO_VIEW("EnablePeekabooView"),
    ENABLE_EXPLICIT_DOWNLOAD("EnableExplicitDownload"),
    DISABLE_CARD_PREFETCH("DisableCardPrefetch"),
    ENABLE_EXTENSIBILITY("EnableExtensibility"),
    ENABLE_PDF_RENDER_TIMER("EnablePdfRenderTimer"),
    ENABLE_PDF_HYPERLINK_OUTLINER("EnablePdfHyperlinkOutliner"),
    AUTO_APPLY_UPDATE("AutoApplyUpdate"),
    ENABLE_ANALYTICS_LOGGING("EnableAnalyticsLogging"),
    SIMULATE_LOW_MEMORY_CONDITION("SimulateLowMemoryCondition"),
    SHOW_BROWSE_ENTITY_VERSION("ShowBrowseEntityVersion"),
    DISABLE_EDGE_AUTH_TOKENS("DisableEdgeAuthTokens");

    /** The name of the setting. */
    public final String name;

    /**
     * Private constructor.
     * 
     * @param name The name of the setting.
     */
    private TestSetting(String name) {
        // This key, e.g. "EnableArticleFillScreen", is used for storage, not the enum's toString.
        this.name = name;
    }
}
