package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.Entitlement;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.vo.ContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.RefreshEntitlementsOperation;
import com.albevio.dexter.android.walsworth.operation.RefreshOffersOperation;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Base of every element a collection can hold (collections, articles, banners, dynamic banners).
 * It keeps the descriptive metadata of a ContentDescriptor and answers entitlement questions for
 * its product ids through the EntitlementService. It has no table of its own: its columns are
 * stored in each subclass's table.
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {

	/**
	 * Link names read from the descriptor for the two images of an element.
	 */
	static final String LINK_THUMBNAIL = "thumbnail";
	static final String LINK_SOCIAL_SHARING = "socialSharing";

	/**
	 * ContentElement is one of the module's static injections, which need an injected static
	 * field; like each persisted subclass, it gets the persistence manager.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	EntitlementService _entitlementService;

	@DatabaseField(columnName = "title")
	private String _title;
	@DatabaseField(columnName = "shortTitle")
	private String _shortTitle;
	@DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
	private String _abstract;
	@DatabaseField(columnName = "shortAbstract")
	private String _shortAbstract;
	@DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _keywords;
	@DatabaseField(columnName = "productIds", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _productIds;
	@DatabaseField(columnName = "department")
	private String _department;
	@DatabaseField(columnName = "category")
	private String _category;
	@DatabaseField(columnName = "author")
	private String _author;
	@DatabaseField(columnName = "authorUrl")
	private String _authorUrl;
	@DatabaseField(columnName = "isAd")
	private boolean _isAd = false;
	@DatabaseField(columnName = "advertiser")
	private String _advertiser;
	@DatabaseField(columnName = "importance")
	private String _importance;
	@DatabaseField(columnName = "socialShareUrl")
	private String _socialShareUrl;
	@DatabaseField(columnName = "url")
	private String _url;
	@DatabaseField(columnName = "availabilityDate")
	private Date _availabilityDate;
	@DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _thumbnailHref;
	@DatabaseField(columnName = "socialSharingImageHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _socialSharingImageHref;

	/**
	 * Guards the check for a running operation and the creation of a new one, so that concurrent
	 * callers share one entitlement or offers refresh.
	 */
	private final Object _entitlementOperationLock = new Object();

	/**
	 * Returns the element of the given type (an EntityType.toString() value) stored under the id,
	 * or null when there is none or the type is not a content element type. A filtered
	 * collection is rebuilt from its stored data and the collection it wraps.
	 */
	public static ContentElement<?> queryById(String id, String className) throws SQLException {
		switch (className) {
			case "Article":
				return Article.getDao().queryForId(id);
			case "Collection":
				return Collection.getDao().queryForId(id);
			case "Banner":
				return Banner.getDao().queryForId(id);
			case "DynamicBanner":
				return DynamicBanner.getDao().queryForId(id);
			case "FilteredCollection": {
				FilteredCollectionData data = FilteredCollectionData.getDao().queryForId(id);
				if (data == null) {
					return null;
				}
				Collection collection = Collection.getDao().queryForId(Collection.getCollectionIdFromFilteredCollectionId(id));
				if (collection == null) {
					DpsLog.w(DpsLogCategory.DATABASE, "No Collection stored for FilteredCollectionData %s", id);
					return null;
				}
				return collection.getOrCreateFilteredCollection(data);
			}
			default:
				return null;
		}
	}

	/**
	 * Used by ORMLite when a row is loaded.
	 */
	ContentElement() {
		super();
	}

	public ContentElement(ContentDescriptor descriptor) {
		super(descriptor);

		_title = descriptor.title;
		_shortTitle = descriptor.shortTitle;
		_abstract = descriptor.longAbstract;
		_shortAbstract = descriptor.shortAbstract;
		_keywords = descriptor.keywords;
		_productIds = descriptor.productIds == null ? null : new ArrayList<String>(descriptor.productIds);
		_department = descriptor.department;
		_category = descriptor.category;
		_author = descriptor.author;
		_authorUrl = descriptor.authorUrl;
		_isAd = PrimitiveUtils.safeAssign(descriptor.isAd);
		_advertiser = descriptor.advertiser;
		_importance = descriptor.importance;
		_socialShareUrl = descriptor.socialShareUrl;
		_url = descriptor.url;
		_availabilityDate = descriptor.availabilityDate;
		_thumbnailHref = imageHref(descriptor.links, LINK_THUMBNAIL);
		_socialSharingImageHref = imageHref(descriptor.links, LINK_SOCIAL_SHARING);
	}

	private static DynamicSizedImageHref imageHref(Map<String, LinkDescriptor> links, String name) {
		return (links != null && links.get(name) != null) ? new DynamicSizedImageHref(links.get(name)) : null;
	}

	/**
	 * Image hrefs have no equals of their own; two are the same when they list the same hrefs.
	 */
	private static boolean sameImageHref(DynamicSizedImageHref a, DynamicSizedImageHref b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.getHrefsForAllSizes().equals(b.getHrefsForAllSizes());
	}

	/**
	 * Applies the non-null fields of a ContentDescriptor that differ from the current values, on
	 * top of the Entity fields. The change signal is dispatched once, after the lock is released,
	 * unless suppressed.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		if (!(desc instanceof ContentDescriptor)) {
			throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
		}
		ContentDescriptor descriptor = (ContentDescriptor) desc;

		_writeLock.lock();
		List<PropertyChange<T>> changeList = null;
		try {
			changeList = super.updateWith(key, caller, desc, true);
			if (descriptor.title != null && !descriptor.title.equals(_title)) {
				changeList.add(new PropertyChange(this, "title", _title, descriptor.title, caller));
				_title = descriptor.title;
			}
			if (descriptor.shortTitle != null && !descriptor.shortTitle.equals(_shortTitle)) {
				changeList.add(new PropertyChange(this, "shortTitle", _shortTitle, descriptor.shortTitle, caller));
				_shortTitle = descriptor.shortTitle;
			}
			if (descriptor.longAbstract != null && !descriptor.longAbstract.equals(_abstract)) {
				changeList.add(new PropertyChange(this, "abstract", _abstract, descriptor.longAbstract, caller));
				_abstract = descriptor.longAbstract;
			}
			if (descriptor.shortAbstract != null && !descriptor.shortAbstract.equals(_shortAbstract)) {
				changeList.add(new PropertyChange(this, "shortAbstract", _shortAbstract, descriptor.shortAbstract, caller));
				_shortAbstract = descriptor.shortAbstract;
			}
			if (descriptor.keywords != null && !descriptor.keywords.equals(_keywords)) {
				changeList.add(new PropertyChange(this, "keywords", _keywords, descriptor.keywords, caller));
				_keywords = descriptor.keywords;
			}
			if (descriptor.productIds != null && !descriptor.productIds.equals(_productIds)) {
				ArrayList<String> productIds = new ArrayList<String>(descriptor.productIds);
				changeList.add(new PropertyChange(this, "productIds", _productIds, productIds, caller));
				_productIds = productIds;
			}
			if (descriptor.department != null && !descriptor.department.equals(_department)) {
				changeList.add(new PropertyChange(this, "department", _department, descriptor.department, caller));
				_department = descriptor.department;
			}
			if (descriptor.category != null && !descriptor.category.equals(_category)) {
				changeList.add(new PropertyChange(this, "category", _category, descriptor.category, caller));
				_category = descriptor.category;
			}
			if (descriptor.author != null && !descriptor.author.equals(_author)) {
				changeList.add(new PropertyChange(this, "author", _author, descriptor.author, caller));
				_author = descriptor.author;
			}
			if (descriptor.authorUrl != null && !descriptor.authorUrl.equals(_authorUrl)) {
				changeList.add(new PropertyChange(this, "authorUrl", _authorUrl, descriptor.authorUrl, caller));
				_authorUrl = descriptor.authorUrl;
			}
			if (descriptor.isAd != null && descriptor.isAd != _isAd) {
				changeList.add(new PropertyChange(this, "isAd", _isAd, descriptor.isAd, caller));
				_isAd = descriptor.isAd;
			}
			if (descriptor.advertiser != null && !descriptor.advertiser.equals(_advertiser)) {
				changeList.add(new PropertyChange(this, "advertiser", _advertiser, descriptor.advertiser, caller));
				_advertiser = descriptor.advertiser;
			}
			if (descriptor.importance != null && !descriptor.importance.equals(_importance)) {
				changeList.add(new PropertyChange(this, "importance", _importance, descriptor.importance, caller));
				_importance = descriptor.importance;
			}
			if (descriptor.socialShareUrl != null && !descriptor.socialShareUrl.equals(_socialShareUrl)) {
				changeList.add(new PropertyChange(this, "socialShareUrl", _socialShareUrl, descriptor.socialShareUrl, caller));
				_socialShareUrl = descriptor.socialShareUrl;
			}
			if (descriptor.url != null && !descriptor.url.equals(_url)) {
				changeList.add(new PropertyChange(this, "url", _url, descriptor.url, caller));
				_url = descriptor.url;
			}
			if (descriptor.availabilityDate != null && !descriptor.availabilityDate.equals(_availabilityDate)) {
				changeList.add(new PropertyChange(this, "availabilityDate", _availabilityDate, descriptor.availabilityDate, caller));
				_availabilityDate = descriptor.availabilityDate;
			}

			DynamicSizedImageHref thumbnailHref = imageHref(descriptor.links, LINK_THUMBNAIL);
			if (thumbnailHref != null && !sameImageHref(thumbnailHref, _thumbnailHref)) {
				changeList.add(new PropertyChange(this, "thumbnailHref", _thumbnailHref, thumbnailHref, caller));
				_thumbnailHref = thumbnailHref;
			}
			DynamicSizedImageHref socialSharingImageHref = imageHref(descriptor.links, LINK_SOCIAL_SHARING);
			if (socialSharingImageHref != null && !sameImageHref(socialSharingImageHref, _socialSharingImageHref)) {
				changeList.add(new PropertyChange(this, "socialSharingImageHref", _socialSharingImageHref, socialSharingImageHref, caller));
				_socialSharingImageHref = socialSharingImageHref;
			}

			if (!changeList.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortTitle() {
		_readLock.lock();
		try {
			return _shortTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAbstract() {
		_readLock.lock();
		try {
			return _abstract;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortAbstract() {
		_readLock.lock();
		try {
			return _shortAbstract;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Never null: an element without keywords gives an empty list.
	 */
	public List<String> getKeywords() {
		_readLock.lock();
		try {
			return _keywords == null ? Collections.<String>emptyList() : _keywords;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Never null: an element without product ids gives an empty list.
	 */
	public List<String> getProductIds() {
		_readLock.lock();
		try {
			return _productIds == null ? Collections.<String>emptyList() : _productIds;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDepartment() {
		_readLock.lock();
		try {
			return _department;
		} finally {
			_readLock.unlock();
		}
	}

	public String getCategory() {
		_readLock.lock();
		try {
			return _category;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthorUrl() {
		_readLock.lock();
		try {
			return _authorUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAd() {
		_readLock.lock();
		try {
			return _isAd;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAdvertiser() {
		_readLock.lock();
		try {
			return _advertiser;
		} finally {
			_readLock.unlock();
		}
	}

	public String getImportance() {
		_readLock.lock();
		try {
			return _importance;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSocialSharingUrl() {
		_readLock.lock();
		try {
			return _socialShareUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public String getUrl() {
		_readLock.lock();
		try {
			return _url;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getAvailabilityDate() {
		_readLock.lock();
		try {
			return _availabilityDate;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicThumbnailHref() {
		_readLock.lock();
		try {
			return _thumbnailHref;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
		_readLock.lock();
		try {
			return _socialSharingImageHref;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * True when a stored entitlement for this element's product ids grants access.
	 */
	public boolean isEntitled() {
		return isEntitled(false);
	}

	/**
	 * @param offline true when there is no network, so the answer must rest on the entitlements
	 *        already stored on the device.
	 */
	public boolean isEntitled(boolean offline) {
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), offline);
		return entitlement != null && entitlement.isEntitlement();
	}

	/**
	 * True when an answer for this element's product ids is stored, granting access or not. When
	 * false the entitlements need a refresh before isEntitled can be trusted.
	 */
	public boolean hasEntitlement() {
		return _entitlementService.getExistingEntitlement(getProductIds()) != null;
	}

	/**
	 * Returns the running entitlement refresh of this element, or starts a new one.
	 */
	public RefreshEntitlementsOperation refreshEntitlements() {
		synchronized (_entitlementOperationLock) {
			Operation<?> current = getCurrentStateChangingOperation();
			if (current instanceof RefreshEntitlementsOperation) {
				return (RefreshEntitlementsOperation) current;
			}
			RefreshEntitlementsOperation operation = _operationFactory.createRefreshEntitlementsOperation(this);
			startOperation(operation);
			return operation;
		}
	}

	/**
	 * Returns a running offers refresh of this element, or starts a new one. Offers are fetched
	 * alongside other work, so this operation does not change the element's state.
	 */
	public RefreshOffersOperation refreshOffers() {
		synchronized (_entitlementOperationLock) {
			Map<String, Operation<?>> currentOperations = getCurrentOperations();
			synchronized (currentOperations) {
				for (Operation<?> current : currentOperations.values()) {
					if (current instanceof RefreshOffersOperation) {
						return (RefreshOffersOperation) current;
					}
				}
			}
			RefreshOffersOperation operation = _operationFactory.createRefreshOffersOperation(this);
			startOperation(operation);
			return operation;
		}
	}

	private void startOperation(Operation<?> operation) {
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
		}
	}
}
