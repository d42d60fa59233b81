package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.WebviewOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.parser.OverlayType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

/**
 * Keeps track of the analytics information for Overlays
 */
public class OverlayMetrics extends AnalyticsMetrics {

	/**
	 * Represents the various types of engagement a user can have with an Overlay
	 */
	public enum EngagementType {
		USER_INITIATED("userInitiated"),
		AUTO_PLAY("autoPlay");

		private final String _value;

		private EngagementType(String value) {
			this._value = value;
		}

		public String toString() {
			return _value;
		}
	}

	/**
	 * These are shared instances; any setMetrics or setData on them affects every caller that
	 * holds them.
	 */
	public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
	public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

	public OverlayMetrics(EngagementType engagementType) {
		super();
		// The enum constant is stored under "dps.rich.engagement".
		setData("engagement", engagementType);
	}

	/**
	 * Instantiates a new instance of OverlayMetrics
	 *
	 * @param overlay The {@link Overlay} to base this instance's metrics off of
	 */
	public OverlayMetrics(Overlay overlay){
		super();
		setMetrics(overlay);
	}

	/**
	 * Sets the metrics for this object based on the given {@link Overlay}
	 *
	 * @param overlay The {@link Overlay} to base these metrics off of
	 */
	public void setMetrics(Overlay overlay) {
		// The clear runs first, so a null overlay leaves the map empty.
		clearMetrics();
		if(overlay != null) {
			setData("id", overlay.id);
			// Only video overlays get a url key.
			if (overlay instanceof VideoOverlay) {
				setData("type", OverlayType.VIDEO);
				setData("url", ((VideoOverlay) overlay).source);
			} else if (overlay instanceof ButtonOverlay) {
				setData("type", OverlayType.HYPERLINK);
			} else if (overlay instanceof WebviewOverlay) {
				setData("type", OverlayType.WEBVIEW);
			} else {
				// Unknown overlay types keep their id but get no type key.
				DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
			}
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
		}
	}

	@Override
	public String getPrefix() {
		return "dps.rich.";
	}

	@Override
	public String getPageName() {
		// The page name comes from the id rather than a name; a missing or non-String id gives
		// null.
		Object data = getData("id");
		String pageName = null;
		if (data instanceof String) {
			pageName = (String) data;
		}
		return pageName;
	}
}
