package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.BannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * An image banner in a collection. Tapping it follows its web link when its tap action is
 * WEB_LINK; the link is the entity's url.
 */
@DatabaseTable(tableName = "banner")
public class Banner extends ContentElement<Banner> {

	/**
	 * What a tap on the banner does. The parse values are those of the delivery service.
	 */
	public enum TapAction {
		NONE("none"),
		WEB_LINK("webLink");

		public final String parseValue;

		TapAction(String parseValue) {
			this.parseValue = parseValue;
		}

		/**
		 * Unknown and null values give NONE.
		 */
		public static TapAction parse(String value) {
			for (TapAction tapAction : values()) {
				if (tapAction.parseValue.equals(value)) {
					return tapAction;
				}
			}
			if (value != null) {
				DpsLog.w(DpsLogCategory.PARSING, "Found invalid tapAction value on Banner: %s", value);
			}
			return NONE;
		}

		@Override
		public String toString() {
			return parseValue;
		}
	}

	@Inject static PersistenceManager _persistenceManager;

	@Inject EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;

	/**
	 * Dao and Database Lock
	 */
	static Dao<Banner, String> _dao = null;
	/**
	 * Callers synchronize on this around Dao access; it is also returned by getDatabaseLock().
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Banner, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		}
		return _dao;
	}

	/**
	 * Default constructor for ORMLite
	 */
	Banner() {
		super();
	}

	public Banner(BannerDescriptor bannerDescriptor) {
		super(bannerDescriptor);

		_tapAction = TapAction.parse(bannerDescriptor.tapAction);
	}

	/**
	 * Adds this Banner to the model object cache, so lookups by id return this instance.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(Banner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "Banner";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseBanner(json);
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey modificationKey, Object src, EntityDescriptor descriptor, boolean suppressSignal) {
		if (!(descriptor instanceof BannerDescriptor)) {
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		}
		BannerDescriptor bannerDescriptor = (BannerDescriptor) descriptor;

		_writeLock.lock();
		List<PropertyChange<Banner>> modified = null;
		try {
			modified = super.updateWith(modificationKey, src, descriptor, true);
			if (bannerDescriptor.tapAction != null) {
				TapAction tapAction = TapAction.parse(bannerDescriptor.tapAction);
				if (tapAction != _tapAction) {
					modified.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, src));
					_tapAction = tapAction;
				}
			}

			if (!modified.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			if (modified != null && !modified.isEmpty() && !suppressSignal) {
				_changedSignal.dispatch(modified);
			}
		}

		return modified;
	}

	public TapAction getTapAction() {
		_readLock.lock();
		try {
			return _tapAction;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The link a tap follows, or null when the banner is not a web link.
	 */
	public String getWebLinkUrl() {
		return getTapAction() == TapAction.WEB_LINK ? getUrl() : null;
	}

	/**
	 * A banner can be shown and used once its metadata is loaded (it is no longer a shell) and,
	 * when it is a web link, it has the link to follow.
	 */
	public boolean isFunctional() {
		return !isShell() && (getTapAction() != TapAction.WEB_LINK || getWebLinkUrl() != null);
	}

	@Override
	public String toString() {
		return "[Banner " + getId() + " -- " + hashCode() + "]";
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
}
