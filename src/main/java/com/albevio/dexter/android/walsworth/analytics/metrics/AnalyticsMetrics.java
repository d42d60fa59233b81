package com.albevio.dexter.android.walsworth.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents various analytics metrics data objects which are
 * send to an outside analytics service (or multiple services). 
 */
abstract class AnalyticsMetrics {
	
	/**
	 * Metrics that may be passed along to analytics or used to help determine
	 * other tracking information
	 */
	protected Map<String, Object> _metrics = new ConcurrentHashMap<String, Object>();
	
	// Prefix abstract method
	public abstract String getPrefix();
	
	
	/**
	 * Get Metric Data Value for the key
	 * @param key - key to data being fetched
	 * @return - Data object associated with the key
	 */
	public Object getData(String key) {
		// The map holds fully prefixed keys, so callers pass the bare name. getData("name") reads
		// "dps.col.name" in CollectionMetrics.
		return _metrics.get(getPrefix() + key);
	}
	
	/**
	 * Sets the value for this key in the hashmap.
	 * @param key - key to data being added
	 * @param value - value to store; null or blank strings remove the key
	 */
	public void setData(String key, Object value) {
		// Null and blank strings such as "  " remove the key instead of being stored. Non-String
		// values, even false or 0, are always stored.
		if (value != null && (!(value instanceof String) || !((String)value).trim().isEmpty())) {
			_metrics.put(getPrefix() + key, value);
		} else {
			_metrics.remove(getPrefix() + key);
		}
	}
	
	/**
	 * Clear all metric data values
	 */
	protected void clearMetrics() {
		_metrics.clear();
	}
	
	/**
	 * Returns the metrics associated with this object.
	 * @return - Map with metrics data
	 */
	public Map<String, Object> getMapForObject() {
		// Returns the live map, not a copy, so later setData calls show up in it.
		return _metrics;
	}
	
	/**
	 * Return name associated with the metric object
	 * @return - metrics name
	 */
	public String getPageName() {
		Object data = getData("name");
		String pageName = null;
		// A missing or non-String name gives null.
		if (data instanceof String) {
			pageName = (String) data;
		}
		return pageName;
	}
}
