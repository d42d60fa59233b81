package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

/**
 * Holds the key value pairs representing a Banner's analytics information
 */
public class BannerMetrics extends AnalyticsMetrics {

	/**
	 * Sets the metrics for this object based on the specified CollectionElement
	 *
	 * @param collectionElement The {@link CollectionElement} that provide the data for
	 *            this object's metrics
	 */
	public void setMetrics(CollectionElement collectionElement) {
		// A null element and non-banner content both end in the log branch, with the previous
		// metrics kept.
		ContentElement<?> contentElement = null;
		if(collectionElement != null) {
			contentElement = collectionElement.getContentElement();
		}
		
		if (contentElement instanceof Banner) {
			// The cast picks the public overload that clears and adds banner keys. Without it, the
			// private common overload would run alone.
			setMetrics((Banner) contentElement);
		} else if(contentElement instanceof DynamicBanner) {
			setMetrics((DynamicBanner) contentElement);
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Sets the metrics for this object based on the specified Banner
	 *
	 * @param banner The {@link Banner} that provides the data for this object's
	 *            metrics
	 */
	public void setMetrics(Banner banner) {
		// The clear runs before the null check, so a null banner leaves the metrics empty.
		clearMetrics();
		if(banner != null) {
			// The cast is required: with a Banner argument this call would resolve to this same
			// method and recurse.
			setMetrics((ContentElement)banner);
	
			setData("tapAction", banner.getTapAction());
			setData("webLinkUrl", banner.getWebLinkUrl());
			// Flags are stored as the strings "true" and "false", not as booleans.
			setData("isVideo", "false");
			setData("isHTML", "false");
			setData("autoplay", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}

	/**
	 * Sets the metrics for this object based on the specified Dynamic Banner
	 *
	 * @param banner The {@link DynamicBanner} that provides the data for this object's
	 *            metrics
	 */
	public void setMetrics(DynamicBanner banner) {
		clearMetrics();
		if(banner != null) {
			setMetrics((ContentElement)banner);
	
			// Dynamic banners set no tapAction, webLinkUrl or autoplay, so those keys stay absent
			// after the clear.
			setData("isHTML", "true");
			setData("isVideo", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}
	
	/**
	 * Sets the common metrics for the specified contentElement
	 * @param contentElement - should be a Banner or DynamicBanner
	 */
	private void setMetrics(ContentElement contentElement) {
		// Only shared keys are set here; callers clear the metrics first.
		setData("name", contentElement.getName());
		setData("title", contentElement.getTitle());
	}

	@Override
	public String getPrefix() {
		return "dps.ban.";
	}
}
