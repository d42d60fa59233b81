/*
 * Metered-content analytics stored under "dps.metered.": each new instance starts with consumed =
 * 1, and dwell time is added later.
 */
package com.albevio.dexter.android.walsworth.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {
	
	public MeteredMetrics() {
		super();
		setData("consumed", Integer.valueOf(1));
	}
	
	public void setDwellTime(double dwellTime) {
		setData("dwellTime", Double.valueOf(dwellTime));
	}

	@Override
	public String getPrefix() {
		return "dps.metered.";
	}
}
