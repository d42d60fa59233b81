package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;

/**
 * Holds the key value pairs representing an ad's analytics information
 */
public class AdMetrics extends AnalyticsMetrics {

    /**
     * Instantiates an empty AdMetrics object
     */
    public AdMetrics() {
        super();
    }

    /**
     * Sets the metrics for this object with the given ContentElement
     */
    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    /**
     * Initializes an object with the given contentElement
     * @param contentElement The contentElement to get data from
     */
    private void initializeWithContentElement(ContentElement contentElement) {
        // Anything that is not an Article, including null, leaves the current metrics untouched
        // and only logs.
        if (contentElement instanceof Article) {
            Article ad = (Article) contentElement;
            // Clearing first means only the five keys below can remain after this call; null or
            // blank getters leave their key absent.
            clearMetrics();

            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.albevio.dexter.android.walsworth.analytics.metrics.AnalyticsMetrics#getPrefix()
     */
    @Override
    public String getPrefix() {
        // Keys are stored as this prefix plus the name, e.g. "dps.ad.advertiser".
        return "dps.ad.";
    }
}
