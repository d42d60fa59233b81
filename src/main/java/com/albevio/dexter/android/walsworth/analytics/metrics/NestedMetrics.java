package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

/**
 * Holds the key value pairs representing a nested Collection's analytics information
 */
public class NestedMetrics extends AnalyticsMetrics {

    /**
     * Sets the metrics for this object based on the given CollectionElement
     *
     * @param collectionElement The {@link CollectionElement} that will provide the data
     * for this object's metrics
     */
    public void setMetrics(CollectionElement collectionElement) {
        // The clear runs before any check, so a missing or non-Collection element leaves the
        // metrics empty.
        clearMetrics();
        ContentElement<?> contentElement = null;
        if(collectionElement != null) {
            contentElement = collectionElement.getContentElement();
        }
        if (contentElement instanceof Collection) {
            Collection collection = (Collection) contentElement;
            // Only name and title are set here, with no type or layout as CollectionMetrics adds.
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }


    @Override
    public String getPrefix() {
        return "dps.nest.";
    }
}
