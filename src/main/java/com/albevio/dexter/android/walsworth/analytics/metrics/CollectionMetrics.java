package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.Entitlement;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

/**
 * Holds the key value pairs representing a Collection's analytics information
 */
public class CollectionMetrics extends AnalyticsMetrics {

	/**
	 * This enum represents various types of collections that
	 * can be passed to analytics
	 */
	public enum CollectionType {
		/**
		 * toString gives the lower-case label; setData stores the enum constant itself.
		 */
		STATIC("static"),
		DYNAMIC("dynamic"),
		MENU("menu"),
		HOME("home"),
		SEARCH("search");

		private final String _value;

		private CollectionType(String value) {
			this._value = value;
		}

		public String toString() {
			return _value;
		}
	}

	/**
	 * Instantiates an empty CollectionMetrics object
	 */
	public CollectionMetrics(){
		super();
	}

	/**
	 * Instantiates a new CollectionMetrics object based on the specified
	 * {@link CollectionElement}
	 *
	 * @param collectionElement - CollectionElement to pull metrics from
	 */
	public CollectionMetrics(CollectionElement collectionElement) {
		super();
		setMetrics(collectionElement);
	}

	/**
	 * Sets the metrics of this object based on the given {@link CollectionElement}
	 *
	 * @param collectionElement - The CollectionElement to base these metrcis on
	 */
	public void setMetrics(CollectionElement collectionElement) {

		// 2nd param to setMetrics, which is a CollectionType.
		CollectionType collectionType = CollectionType.STATIC;

		// A null CollectionElement leaves contentElement null and goes to the clearing branch
		// below.
		ContentElement<?> contentElement = null;
		if(collectionElement != null) {
			contentElement = collectionElement.getContentElement();
		}

		// Unlike the Article and Banner classes, a missing or non-Collection element clears the
		// metrics here.
		if (contentElement instanceof Collection) {
			// A collection with no parent is reported as HOME, and any other as STATIC. DYNAMIC
			// and MENU are never chosen here.
			if (collectionElement.getCollection() == null) {
				collectionType = CollectionType.HOME;
			} else {
				collectionType = CollectionType.STATIC;
			}
			setMetrics((Collection) contentElement, collectionType);
		} else {
			clearMetrics();
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Sets the metrics for this object based on the specified collection
	 *
	 * @param collection - Collection to pull metrics from
	 */
	public void setMetrics(Collection collection, CollectionType collectionType) {
		clearMetrics();
		setData("name", collection.getName());
		setData("title", collection.getTitle());
		// The enum constant is stored under "dps.col.type".
		setData("type", collectionType);

		Entitlement entitlement = collection.getEntitlement();
		if (entitlement != null) {
			if (entitlement.getSubscriberId() != null) {
				// Subscriber keys skip the prefix and setData, so getData cannot read them. Only
				// nulls are skipped; blank strings are stored.
				_metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
			}

			if (entitlement.getSubscriberType() != null) {
				_metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
			}
		}

		if (collection.getLayout() != null) {
			setData("layoutName", collection.getLayout().getName());
		} else {
			// remove the previous layout name
			setData("layoutName", null);
		}
	}

	/**
	 * Sets the metrics for this object based on the special requirements of
	 * search collections in this application
	 *
	 * @param searchTerm - the search term that is driving this search collection
	 */
	public void setSearchCollectionMetrics(String searchTerm) {
		clearMetrics();
		// The raw term is embedded, so a null term produces "Search Collection for null".
		setData("name", "Search Collection for " + searchTerm);
		setData("title", "Search Collection for " + searchTerm);
		setData("type", CollectionType.SEARCH);
	}

	/* (non-Javadoc)
	 * @see com.albevio.dexter.android.walsworth.analytics.metrics.AnalyticsMetrics#clearMetrics()
	 */
	public void clearMetrics() {
		// Made public so code outside the package can clear this object.
		super.clearMetrics();
	}

	/**
	 * Returns the name of the collection for which this object's metrics are
	 * based off of
	 *
	 * @return The name of the collection for which this object's metrics are
	 * based off of
	 */
	public String getCollectionName() {
		String collectionName = null;
		try{
			// A missing name makes get return null and toString throw; the catch turns that into a
			// null result.
			collectionName = _metrics.get(getPrefix() + "name").toString();
		} catch (NullPointerException e){
			//Do nothing
		}
		return collectionName;
	}

	/**
	 * Sets the number of times the user has opened this collection in a single active app session
	 *
	 * @param count The number of times the user has opened this collection
	 */
	public void setCollectionOpenCount(int count) {
		// Negative counts remove the key; zero is stored. The Integer goes in directly, without
		// setData.
		if (count < 0) {
			_metrics.remove(getPrefix() + "count");
		} else {
			_metrics.put(getPrefix() + "count", count);
		}
	}

	@Override
	public String getPrefix() {
		return "dps.col.";
	}
}
