/*
 * Records share analytics: setMetrics clears earlier data, then stores the channel only when it is
 * non-null and non-empty, and getPrefix supplies "dps.share.".
 */
package com.albevio.dexter.android.walsworth.analytics.metrics;

/**
 * Helper class to manage share analytics data
 */
public class ShareMetrics extends AnalyticsMetrics {
    public void setMetrics(String channel){
        // Clearing first means a null or empty channel leaves no stale value from an earlier call.
        this.clearMetrics();
        if (channel != null && !channel.isEmpty()) {
            setData("channel", channel);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.share.";
    }
}
