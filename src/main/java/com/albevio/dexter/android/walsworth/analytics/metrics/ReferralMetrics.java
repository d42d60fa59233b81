package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import javax.inject.Singleton;

/**
 * This class holds the key value pairs representing a ReferralMetric's analytics information
 */
@Singleton
public class ReferralMetrics extends AnalyticsMetrics {

	/**
	 * This enum represents various gestures that the user can use to navigate
	 * through an app
	 */
	public enum GestureType {
		CLICK("click"),
		SWIPE("swipe"),
		UP("up"),
		BACK("back"),
		NAVTO("navto"),
		SCROLL("scroll"),
		SEARCH("search");

		private final String _value;

		private GestureType(String value) {
			this._value = value;
		}

		public String toString() {
			return _value;
		}
	}

	/**
	 * This enum represents various referral objective entity types
	 */
	public enum EntityType {
		COLLECTION("collection"),
		ARTICLE("article");

		private final String _value;

		private EntityType(String value) {
			this._value = value;
		}

		public String toString() {
			return _value;
		}
	}

	/**
	 * Current search term
	 */
	private String _cachedSearchTerm = null;

	/**
	 * Sets the metrics for this object which keep track of the referral
	 * information for the current article. "Referral information" is the
	 * gesture the user used to get to where it is and the details of the
	 * collection or article represented by the provided
	 * {@link CollectionElement}
	 *
	 * @param collectionElement - Collection Element that refers to the article
	 *            the user arrived on
	 * @param gestureType - Gesture that the user used to get to where they are
	 */
	public void setMetrics(CollectionElement collectionElement,
			GestureType gestureType) {
		// The overridden clear removes only these four keys; any other key on this shared instance
		// survives.
		clearMetrics();

		if (collectionElement != null) {
			ContentElement<?> contentElement = collectionElement.getContentElement();
			if (contentElement instanceof Collection) {
				// The search check is made on the parent collection, not on the content element
				// itself.
				Collection collection = collectionElement.getCollection();

				// Search Collections have a special way of being set
				if (collection != null && collection.isSearch()) {
					// Uses the term from setSerchTerm; if it was never set, the name reads "Search
					// Collection for null". The early return leaves type unset.
					String name = "Search Collection for " + _cachedSearchTerm;
					setData("name", name);
					setData("title", name);
					setData("gesture", gestureType);
					return;
				}
				setData("type", EntityType.COLLECTION);
			} else if (contentElement instanceof Article) {
				setData("type", EntityType.ARTICLE);
			}
			// Content that is neither a Collection nor an Article gets name, title and gesture but
			// no type.
			setData("name", contentElement.getName());
			setData("title", contentElement.getTitle());
			setData("gesture", gestureType);
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
		}
	}

	public void setSerchTerm(String term) {
		// Kept outside the map and read only by the next setMetrics for a search collection.
		_cachedSearchTerm = term;
	}

	/*
	 * (non-Javadoc)
	 * @see com.albevio.dexter.android.walsworth.analytics.metrics.AnalyticsMetrics#clearMetrics()
	 */
	protected void clearMetrics() {
		// Passing null through setData removes each key.
		setData("type", null);
		setData("name", null);
		setData("title", null);
		setData("gesture", null);
	}

	@Override
	public String getPrefix() {
		return "dps.ref.";
	}
}
