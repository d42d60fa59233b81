/*
 * Models a dynamic banner entity stored with ORMLite, using the columns defined by DynamicContent.
 * Instances come either from the database through the package-private constructor or from a parsed
 * descriptor, and postConstruct() registers each one in the Dao's object cache. updateWith() runs
 * the parent update under the write lock with its signal held back, then adds manifest-link and
 * derived-value changes and sends one combined change signal. Shared resources are queried from
 * their own table the first time they are requested.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.model.joins.DynamicBannerSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.vo.DynamicBannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner> {
	
	@Inject static PersistenceManager _persistenceManager;
	
	@Inject EntityDeliveryServiceParser _entityParser;
	
	
	/**
	 * Database Field Definitions
	 */
	//ALL database fields come from DynamicContent model
	
	/**
	 * Dao and Database Lock
	 */
	static Dao<DynamicBanner, String> _dao = null;
	/**
	 * Exposed through getDatabaseLock() as this table's lock object.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * Returns the Dao, creating it on first use
	 * 
	 * @throws SQLException
	 */
	public static Dao<DynamicBanner, String> getDao() throws SQLException {
		// The Dao is built on the first call and reused afterwards; _persistenceManager must
		// already be injected by then.
		if(_dao == null) {
			_dao = _persistenceManager.createDao(DynamicBanner.class, "DynamicBanner");
		}
		
		return _dao;
	}
	
	/**
	 * Default constructor for ORMLite
	 */
	DynamicBanner() {
		super();
	}
	
	/**
	 * Pojo constructor
	 */
	public DynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
		super(dynamicBannerDescriptor);
		
		// Banners built from a descriptor always start as free content, whatever the parent
		// constructor set.
		_accessState = AccessState.FREE;
		
		if(dynamicBannerDescriptor.links != null) {
			Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
			// Only a link keyed "folio" supplies the manifest location; without it the field keeps
			// whatever the parent constructor left.
			if(links.containsKey("folio")) {
				_manifestHref = links.get("folio").href;
			}
		}
	}
	
	/**
	 * A Dependency Injection post construct method that adds this DynamicContent to the model object cache
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		
		// Registers this object in the Dao's cache under its id. A SQLException is only logged,
		// and construction carries on.
		try {
			((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(DynamicBanner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a DynamicContent to the ModelObjectCache");
		}
	}
	
	/**
	 * Descriptor conversion methods
	 */
	
	@Override
	public String getType() {
		return "DynamicBanner";
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseDynamicBanner(json);
	}
	
	
	/**
	 * Override DynamicContent.updateWith()
	 */
	@Override
	public List<PropertyChange<DynamicBanner>> updateWith(ModificationKey modificationKey, Object src, EntityDescriptor descriptor, boolean suppressSignal) {
		// Other descriptor types are rejected before the lock is taken, so bad input changes
		// nothing.
		if (!(descriptor instanceof DynamicBannerDescriptor)) {
			throw (new IllegalArgumentException("You must provide a DynamicBannerDescriptor to update a DynamicBanner"));
		}
		
		DynamicBannerDescriptor dynamicBannerDescriptor = (DynamicBannerDescriptor)descriptor;
		
		_writeLock.lock();
		
		List<PropertyChange<DynamicBanner>> modified;
		try {
			// The parent is told to suppress its signal, so listeners get a single dispatch below
			// that also covers the banner-specific changes appended to this same list.
			modified = super.updateWith(modificationKey, src, descriptor, true);
		} catch (RuntimeException e) {
			// The lock must be released here because the later finally block is not reached when
			// the parent throws.
			_writeLock.unlock();
			throw e;
		}
		
		try {
			// Derived values are captured before the manifest change so that getCalculatedChanges
			// can compare them with the values after it.
			final Queue<Object> prevCalc = getCalculatedPropertyValues();
			
			if(dynamicBannerDescriptor.links != null) {
				Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
				if(links.containsKey("folio")) {
					String newManifestHref = links.get("folio").href;
					// Example: an href of "a" replaced by "b" records one change from "a" to "b";
					// an unchanged href records nothing.
					if(!newManifestHref.equals(_manifestHref)) {
						modified.add(new PropertyChange<DynamicBanner>(this, "manifestHref", _manifestHref, newManifestHref, src));
						_manifestHref = newManifestHref;
					}
				}
			}
			
			modified.addAll(getCalculatedChanges(prevCalc, src));
			
			if(!modified.isEmpty()) {
				// Any recorded change marks the object as needing to be saved again.
				_persisted.set(false);
			}
		} finally { 
			_writeLock.unlock(); 
			
			// The signal goes out only after the write lock is released, so listeners run without
			// holding it. It is skipped when nothing changed or the caller asked for suppression.
			if(!modified.isEmpty() && !suppressSignal) {
				_changedSignal.dispatch(modified);
			}
		}
		
		return modified;
	}
	
	/**
	 * toString
	 */
	@Override
	public String toString() {
		return "[DynamicBanner " + getId() + " -- " + hashCode() + "]";
	}
	
	/**
	 * Shared Resources
	 */
	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		synchronized(_haveLoadedSharedResources) {
			// getAndSet lets only the first call run the query. The flag is set before querying,
			// so a failed load is logged and not tried again.
			if(!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized(DynamicBannerSharedResource.DATABASE_LOCK) {
						_sharedResources.addAll(DynamicBannerSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load DynamicBannerSharedResource from Database");
				}
			}
		}
		
		_readLock.lock();
		
		try {
			// Returns the live list itself, not a copy.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}
	
	
	/**
	 * Dao and lock accessors
	 */
	@Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException {
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
	
}
