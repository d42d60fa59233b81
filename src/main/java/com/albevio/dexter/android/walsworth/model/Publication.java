/*
 * Publication is an ORMLite-persisted entity that holds a title, sharing and search flags, several
 * service link hrefs and a foreign reference to its top-level content element, all taken from a
 * PublicationDescriptor. The descriptor constructor copies these values and picks a top-level
 * collection descriptor. postConstruct must run afterwards, because it uses the injected
 * _entityFactory: it registers the object in the DAO's cache and creates and persists the
 * top-level collection and element. updateWith diffs a newer descriptor against the current state
 * under the write lock and returns PropertyChange records. Getters read under the read lock, and
 * getTopLevelContent loads its element from the database once.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.PublicationDescriptor;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Publication extends Entity<Publication> {

	@Inject static PersistenceManager _persistenceManager;
	
	/**
	 * Built on the first getDao call from the statically injected PersistenceManager, so static
	 * injection has to be done before any DAO use.
	 */
	static Dao<Publication,String> _dao = null;
	/**
	 * Returned by getDatabaseLock, so every Publication instance shares this single lock object.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Publication,String> getDao() throws SQLException {
		if( _dao == null ) {
			_dao = _persistenceManager.createDao(Publication.class, "Publication");
			
		}
		return _dao;
	}
	
	@Inject
	EntityDeliveryServiceParser _entityParser;
	@Inject
	EntityFactory _entityFactory;
	
	/**
	 * Used by the injection adapter and by ORMLite loads, which fill the annotated fields
	 * reflectively. Such objects start with _hasLoadedTopLevelContent false, so getTopLevelContent
	 * queries the database on first use.
	 */
	Publication() {}
	
	public Publication(PublicationDescriptor desc) {
		super(desc);
		
		this._title = desc.title;
		this._isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

		// An object built from a descriptor creates its element in memory during postConstruct, so
		// no database reload is ever needed for it.
		_hasLoadedTopLevelContent.set(true);
				
		// Each link is optional; a missing key leaves that href at its null default.
		if (desc.links != null) {
			Map<String, LinkDescriptor> links = desc.links;
			if( links.containsKey("getEntity") )  {
				this._getEntityHref = links.get("getEntity").href;
			}
			if (links.containsKey("logo")) {
				_logoHref = desc.links.get("logo").href;
			}
			if ( links.containsKey("search") ) {
				_searchHref = desc.links.get("search").href;
			}
			if ( links.containsKey("registerDeviceForPushNotifications") ) {
				_pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
			}
			if ( links.containsKey("getArticleProductIds") ) {
				_getArticleProductIdsHref = links.get("getArticleProductIds").href;
			}
		}
		_isSearchEnabled = getIsSearchEnabledFromDesc(desc);
		
		_topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
		
		// Shell publications may lack top-level content without an error being logged; other
		// publications get a parsing error.
		if( _topLevelContentDescriptor == null ) {
			if (!desc.isShell) {
				DpsLog.e(DpsLogCategory.PARSING,"Publication doesn't appear to have any topLevelContent");
			}
		} else {
			// Stamps the owning publication id on the descriptor that postConstruct later turns
			// into a collection.
			_topLevelContentDescriptor.publicationId = getId();
		}
		
		
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// The cast requires the DAO's object cache to be a ModelObjectCache; a SQLException here
		// is only logged, and top-level content is still created.
		try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(Publication.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE,e,"Failed to add a Publication to the ModelObjectCache");
		}		
		if( _topLevelContentDescriptor != null ) {
			// The cast holds because the descriptor field is only ever assigned from
			// getTopLevelContentDescriptor, which returns CollectionDescriptor.
			Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)_topLevelContentDescriptor);
			_topLevelContent = _entityFactory.createCollectionElement(null,topLevelCollection,-1,0,null, null);
			// The collection is persisted before the element that references it; a failure in
			// either is logged and not rethrown.
			try {
				topLevelCollection.persist();
				_topLevelContent.persist();
			} catch( SQLException e ) {
				DpsLog.e(DpsLogCategory.DATABASE,e,"Failed to persist topLevelContent element");
			}
		}	
	}
	
	@Override
	public String getType() {
		return "Publication";
	}
	
	//
	// Lets the Entity super class process the update first, then
	// processes the Publication-specific fields.
	//
	@Override
	public List<PropertyChange<Publication>>updateWith( ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal ) {
		// A mismatched descriptor type is rejected before the lock is taken, so no state is
		// touched.
		if( !(desc instanceof PublicationDescriptor) ) {
			throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
		}
		PublicationDescriptor publicationDescriptor = (PublicationDescriptor)desc;

		_writeLock.lock();
		List<PropertyChange<Publication>> changes = null;
		try {
			// Passes true so the base class does not signal. Entries are appended to its list
			// below, so that list must be mutable.
			changes = super.updateWith(key, caller, desc, true);
			// A null title means no change, so a partial descriptor cannot clear the title.
			// Example: stored "A" with descriptor "B" records A to B, while a null descriptor
			// title keeps "A".
			if (publicationDescriptor.title != null && !publicationDescriptor.title.equals(_title)) {
				changes.add(new PropertyChange<Publication>(this,"title",_title,publicationDescriptor.title, caller ));
				_title = publicationDescriptor.title;			
			}
			
			// A null flag keeps the current value; the stored primitive is boxed for the equals
			// comparison.
			if (publicationDescriptor.socialSharingEnabled != null && !publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled) ) {
				changes.add(new PropertyChange<Publication>(this,"isSocialSharingEnabled",_isSocialSharingEnabled,publicationDescriptor.socialSharingEnabled,caller));
				_isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
			}
			
			// Only links present in the descriptor are compared, so an absent link keeps its
			// stored href rather than clearing it; the logo link is handled further down.
			if( publicationDescriptor.links != null ) {
				Map<String,LinkDescriptor> links = publicationDescriptor.links;
				if( links.containsKey("getEntity") ) {
					String getEntityHref = publicationDescriptor.links.get("getEntity").href;
					if( !getEntityHref.equals(_getEntityHref) ) {
						changes.add(new PropertyChange<Publication>(this,"getEntityHref",_getEntityHref,getEntityHref,caller));
						_getEntityHref = getEntityHref;
					}
				}
					if( links.containsKey("search") ) {
						String searchHref = publicationDescriptor.links.get("search").href;
						if( !searchHref.equals(_searchHref) ) {
							changes.add(new PropertyChange<Publication>(this,"searchHref",_searchHref,searchHref,caller));
							_searchHref = searchHref;
						}
					}
					if( links.containsKey("registerDeviceForPushNotifications") ) {
						String pushHref = publicationDescriptor.links.get("registerDeviceForPushNotifications").href;
						if( !pushHref.equals(_pushEndpointHref) ) {
							changes.add(new PropertyChange<Publication>(this,"pushEndpointHref",_pushEndpointHref,pushHref,caller));
							_pushEndpointHref = pushHref;
						}
					}
					if( links.containsKey("getArticleProductIds") ) {
						String getArticleProductIdsHref = publicationDescriptor.links.get("getArticleProductIds").href;
						if( !getArticleProductIdsHref.equals(_getArticleProductIdsHref) ) {
							changes.add(new PropertyChange<Publication>(this,"getArticleProductIdsHref",_getArticleProductIdsHref,getArticleProductIdsHref,caller));
							_getArticleProductIdsHref = getArticleProductIdsHref;
						}
					}
			}
			// This is recomputed on every update, so it becomes false when the search link is
			// missing even though _searchHref keeps its old value.
			boolean isSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
			if( isSearchEnabled != _isSearchEnabled ) {
				changes.add(new PropertyChange<Publication>(this,"isSearchEnabled",_isSearchEnabled, isSearchEnabled, caller));
				_isSearchEnabled = isSearchEnabled;
			}
			CollectionDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);
			if( cd == null ) {
				DpsLog.e(DpsLogCategory.PARSING,"Publication doesn't appear to have any topLevelContent");
			}
			// Content is rebuilt when none exists or the current collection's entity id differs
			// from the descriptor's. Example: stored entity "x" and descriptor "y" create a new
			// element, and the change records the old one. Calling getTopLevelContent here can
			// first load the element from the database.
			if( cd != null && (getTopLevelContent() == null || !cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId())) ) {
				CollectionElement oldTopLevel = getTopLevelContent();
				Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(cd);
				_topLevelContent = _entityFactory.createCollectionElement(null, topLevelCollection, 0, 0, null, null);
				try {
					topLevelCollection.persist();
					_topLevelContent.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE,e,"Failed to persist topLevelContent element");
				}
				changes.add(new PropertyChange<Publication>(this,"topLevelContent",oldTopLevel,_topLevelContent,caller));
			}

			String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor)desc);
			if ( newLogoHref != null && !newLogoHref.equals(_logoHref) ) {
				changes.add( new PropertyChange<Publication>(this,"logo",_logoHref,newLogoHref,caller) );
				_logoHref = newLogoHref;
			}
				
			// Any recorded change, including ones from the base class, marks the object as not
			// persisted.
			if( !changes.isEmpty() ) {
				_persisted.set(false);
			}

		} finally {
			_writeLock.unlock();
		}

		return changes;
		
	}
	
	/**
	 * Search is on only when the general flag, the flag for the current mode (preflight or
	 * production) and a search link are all present. Example: outside preflight, searchEnabled and
	 * searchProductionEnabled both true with no search link gives false.
	 */
	private boolean getIsSearchEnabledFromDesc(PublicationDescriptor desc) {
		String searchHref = getSeachHrefFromDesc( desc );
		boolean isSearchEnabled;
		if( MainApplication.isPreflight() ) {
			isSearchEnabled = PrimitiveUtils.safeAssign(desc.searchEnabled)
					&& PrimitiveUtils.safeAssign(desc.searchPreflightEnabled) && searchHref != null;
		} else {
			isSearchEnabled = PrimitiveUtils.safeAssign(desc.searchEnabled)
					&& PrimitiveUtils.safeAssign(desc.searchProductionEnabled) && searchHref != null;
		}
		return isSearchEnabled;
	}

	private String getSeachHrefFromDesc(PublicationDescriptor desc) {
		if (desc.links!= null && desc.links.containsKey("search")) {
			return desc.links.get("search").href;
		}
		return null;
	}
	
	private String getPushEndpointHrefFromDesc(PublicationDescriptor desc) {
		if (desc.links!= null && desc.links.containsKey("registerDeviceForPushNotifications")) {
			return desc.links.get("registerDeviceForPushNotifications").href;
		}
		return null;
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parsePublication(json);
	}

	/**
	 * Simple getters read under the read lock, so a read waits for any updateWith that holds the
	 * write lock.
	 */
	public String getGetEntityHref() {
		_readLock.lock();
		try {
			return _getEntityHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	public boolean isSearchEnabled() {
		_readLock.lock();
		try {
			return _isSearchEnabled;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSocialSharingEnabled() {
		_readLock.lock();
		try {
			return _isSocialSharingEnabled;
		} finally {
			_readLock.unlock();
		}
	}


	public CollectionElement getTopLevelContent() {
		
		// This is a double-checked lazy load. The unlocked check skips the write lock after the
		// first call, and getAndSet inside the lock lets only one caller query. A failed query is
		// logged and not retried because the flag is already set.
		if( !_hasLoadedTopLevelContent.get() ) {
			_writeLock.lock();
			try {
				if( !_hasLoadedTopLevelContent.getAndSet(true) ) {
					if( _topLevelContent != null ) {
						try {
							// After an ORMLite load the foreign field holds only the id, and this
							// replaces it with the full row. queryForId returns null when no row
							// matches.
							_topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE,e,"Failed to load ContentElement from Database");
						}	
					}
				}
			} finally {
				_writeLock.unlock();
			}
		}
		
		_readLock.lock();
		try {
			return _topLevelContent;
		} finally {
			_readLock.unlock();
		}
	
	}

	public String getLogoHref() {
		_readLock.lock();
		try {
			return _logoHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSearchHref() {
		_readLock.lock();
		try {
			return _searchHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getPushEndpointHref() {
		_readLock.lock();
		try {
			return _pushEndpointHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getGetArticleProductIdsHref() {
		_readLock.lock();
		try {
			return _getArticleProductIdsHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	
	@Override
	protected Dao<Publication, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
	
	/**
	 * When the base comparison already reports similar, the result is true without checking any
	 * Publication field. Otherwise it is true only if the logo, top-level selfHref, search flag,
	 * search href and push href all match. The title, sharing flag, getEntity and product-id hrefs
	 * are not compared.
	 */
	@Override
	public boolean isSimilar(EntityDescriptor desc) {
		boolean result;
		if( !super.isSimilar(desc) ) {
			// The cast throws ClassCastException for any other descriptor type.
			PublicationDescriptor pubDesc = (PublicationDescriptor)desc;
			String localSelfHref = null;
			result = Objects.equal(getLogoHref(), getLogoHrefFromDesc(pubDesc));
			// _topLevelContentDescriptor is not a database field, so for a Publication loaded from
			// the database localSelfHref stays null here.
			if( _topLevelContentDescriptor != null ) {
				localSelfHref  = _topLevelContentDescriptor.selfHref;
			}
			CollectionDescriptor remoteTopLevelDesc = getTopLevelContentDescriptor(pubDesc);
			// A missing top-level descriptor on either side compares as a null selfHref, so two
			// sides both without one match.
			result = result && Objects.equal(localSelfHref, remoteTopLevelDesc == null ? null : remoteTopLevelDesc.selfHref);
			
			result = result && Objects.equal(isSearchEnabled(),getIsSearchEnabledFromDesc(pubDesc));
			result = result && Objects.equal(getSearchHref(),getSeachHrefFromDesc(pubDesc));
			result = result && Objects.equal(getPushEndpointHref(),getPushEndpointHrefFromDesc(pubDesc));
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Entries are picked by priority: the embedded generic entry, then tablet (only on tablets),
	 * then phone, then the same order for browse-page links, which are turned into shell
	 * descriptors. Example: a tablet with only topLevelPhoneContent gets the phone entry.
	 * desc.topLevelContent must be non-null, and desc.links too when no embedded entry matches.
	 */
	public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
		if (desc.topLevelContent.containsKey("topLevelContent") ) {
			return desc.topLevelContent.get("topLevelContent");
		} else if (MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent") ) {
			return desc.topLevelContent.get("topLevelTabletContent");
		} else if (desc.topLevelContent.containsKey("topLevelPhoneContent") ) {
			return desc.topLevelContent.get("topLevelPhoneContent");		
		} else if (desc.links.containsKey("topLevelContentBrowsePage") ) {
			return linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage"));
		} else if (MainApplication.isTablet() && desc.links.containsKey("topLevelTabletContentBrowsePage") ) {
			return linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage"));
		} else if (desc.links.containsKey("topLevelPhoneContentBrowsePage") ) {
			return linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"));
		}
		return null;
		
	}

	/**
	 * The link href becomes both selfHref and a single LinkDescriptor shared by the self and
	 * latestVersion keys. entityId and name come from the link's otherData, cast to String, so
	 * otherData must be non-null.
	 */
	private static CollectionDescriptor linkToCollectionDesc(
			LinkDescriptor tlcLink) {
		CollectionDescriptor cDesc = new CollectionDescriptor();
		cDesc.selfHref = tlcLink.href;
		cDesc.entityId = (String)tlcLink.otherData.get("entityId");
		cDesc.name = (String)tlcLink.otherData.get("entityName");
		Map<String,LinkDescriptor> links = new HashMap<String,LinkDescriptor>();
		LinkDescriptor linkDesc = new LinkDescriptor();
		linkDesc.name = "self";
		linkDesc.href = tlcLink.href;
		links.put("self", linkDesc);
		links.put("latestVersion", linkDesc);
		cDesc.links = links;
		cDesc.isShell = true;
		return cDesc;
	}

	/**
	 * Returns null both when the descriptor has no links and when it has no logo link.
	 */
	private String getLogoHrefFromDesc(PublicationDescriptor desc) {
		String href;
		if (desc.links != null && desc.links.containsKey("logo")) {
			LinkDescriptor logoLink = desc.links.get("logo");
			href = logoLink.href;
		} else {
			href = null;
		}
		return href;
	}
	
	//
	// ContentDescriptor is the descriptor for the contentElements at the 
	// top level of the content tree
	// 
	private ContentDescriptor _topLevelContentDescriptor = null;
	
	/**
	 * After a database load only the foreign id is set until getTopLevelContent refreshes this
	 * field.
	 */
	@DatabaseField(columnName="topLevelContent",foreign=true)
	private CollectionElement _topLevelContent;
	@DatabaseField(columnName="title")
	private String _title;
	@DatabaseField(columnName="isSocialSharingEnabled")
	private boolean _isSocialSharingEnabled;
	@DatabaseField(columnName="logo")
	private String _logoHref;
	@DatabaseField(columnName="getEntityHref")
	private String _getEntityHref = null;
	@DatabaseField(columnName="searchHref")
	private String _searchHref = null;
	@DatabaseField(columnName="pushEndpointHref")
	private String _pushEndpointHref;
	@DatabaseField(columnName="getArticleProductIdsHref")
	private String _getArticleProductIdsHref;
	@DatabaseField(columnName="isSearchEnabled")
	private boolean _isSearchEnabled;
	/**
	 * Not a database column, so it is false for loaded objects and true for descriptor-built ones.
	 */
	private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
	
	
}
