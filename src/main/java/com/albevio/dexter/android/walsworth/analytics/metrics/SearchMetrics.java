package com.albevio.dexter.android.walsworth.analytics.metrics;

/**
 * Holds the key value pairs representing a search's analytics information
 */
public class SearchMetrics extends AnalyticsMetrics {

	/**
	 * Sets the term the user searched for in this object's metrics
	 *
	 * @param searchTerm - Term that has been searched by the user
	 */
	public void setSearchTerm(String searchTerm) {
		// A null or blank term removes the key.
		setData("term", searchTerm);
	}

	/**
	 * Returns the current search term. Returns null if no search term has
	 * been set for this object.
	 *
	 * @return The currently cached search term; null if no search term has
	 * been set
	 */
	public String getSearchTerm() {
		Object data = getData("term");
		String result = null;
		if (data != null) {
			result = data.toString();
		}
		return result;
	}

	/**
	 * Sets the number of articles returned as a result of the search
	 *
	 * @param count The number of articles the search returned
	 */
	public void setSearchResultCount(int count){
		// Negative counts remove the key; zero is stored.
		if(count < 0) {
			setData("resultCount", null);
		} else {
			setData("resultCount", Integer.valueOf(count));
		}
	}

	/**
	 * Sets the search position metric; negative values remove it
	 *
	 * @param position The search position
	 */
	public void setSearchPosition(int position) {
		if (position < 0) {
			setData("position", null);
		} else {
			setData("position", Integer.valueOf(position));
		}
	}


	/**
	 * Same effect as passing a negative position.
	 */
	public void resetSearchPosition(){
		setData("position", null);
	}

	public void resetSearchResultCount(){
		setData("resultCount", null);
	}

	/* (non-Javadoc)
	 * @see com.albevio.dexter.android.walsworth.analytics.metrics.AnalyticsMetrics#clearMetrics()
	 */
	public void clearMetrics() {
		super.clearMetrics();
	}

	@Override
	public String getPageName() {
		// Never returns null; with no term this gives "Search Collection for null", the same text
		// CollectionMetrics and ReferralMetrics build.
		return "Search Collection for " + getSearchTerm();
	}

	@Override
	public String getPrefix() {
		return "dps.search.";
	}
}
