package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

/**
 * Holds the key value pairs representing an Article's analytics information
 */
public class ContentMetrics extends AnalyticsMetrics {

	/**
	 * Sets the metrics for this object based on the given CollectionElement
	 *
	 * @param collectionElement The {@link CollectionElement} that will provide the data
	 * for this object's metrics
	 */
	public void setMetrics(CollectionElement collectionElement) {
		// A null element is passed on as null, which logs and keeps the previous metrics.
		ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
		initializeWithContentElement(contentElement);
	}
    /**
     * Sets the metrics for this object based on the given ContentElement; ContentMetrics only
     * track Articles, so this method does nothing if the contentElement is not an instance of
     * Article
     * @param contentElement The contentElement to get metric data from
     */
	public void setMetrics(ContentElement contentElement) {
            initializeWithContentElement(contentElement);
    }

    /**
     * Initializes an object with the given contentElement
     * @param contentElement The contentElement to get data from
     */
    private void initializeWithContentElement(ContentElement contentElement) {
        // Only Articles fill these metrics; other content keeps what was there before.
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
    		clearMetrics();
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // The getter's value is stored as returned, not converted to text; because it is not a
            // String, false is kept too.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());
            // Blank strings from any getter remove their key instead of storing empty text.
            setData("keywords", article.getKeywords());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }

	@Override
	public String getPrefix() {
		// Keys look like "dps.cont.department".
		return "dps.cont.";
	}
}
