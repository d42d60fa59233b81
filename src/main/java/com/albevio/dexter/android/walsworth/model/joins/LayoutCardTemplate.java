/*
 * Persisted join row linking a Layout to a CardTemplate, with both foreign references loaded
 * lazily by id. Each getter takes the write lock for the one-time load, then the read lock to
 * return the value. postConstruct() subscribes to the card template's change signal so that width
 * or height changes invalidate the layout. persist() writes the row at most once, and a shared DAO
 * is built lazily from the statically injected PersistenceManager.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class LayoutCardTemplate implements Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;
	
	public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		_layout = layout;
		_cardTemplate = cardTemplate;
		
		// The caller already supplies full objects, so the flags are set to skip the database
		// reload in the getters.
		_hasLoadedLayout.set(true);
		_hasLoadedCardTemplate.set(true);
		
	}
	
	LayoutCardTemplate()
	{
		// Used for rows read back from the database, where the foreign fields hold only ids. The
		// load flags stay false, so the first getter call fetches the full objects.
		_persisted.set(true);
	}

	
	public Layout getLayout()
	{
		// The write lock keeps two threads from both seeing the flag unset and querying at once.
		// The value is then returned under the read lock after the write lock is released.
		_writeLock.lock();
		try
		{
		if(!_hasLoadedLayout.getAndSet(true) && _layout != null)
		{
			synchronized (Layout.DATABASE_LOCK)
			{
				try
				{
					// If the query fails, the error is logged and the id-only Layout is kept.
					// Because the flag is already true, the load is not retried.
					_layout = Layout.getDao().queryForId(_layout.getId());
				} catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
				}
			}
		}
		} finally
		{
			_writeLock.unlock();
		}
		_readLock.lock();
		try
		{
			return _layout;
		} finally
		{
			_readLock.unlock();
		}
	}
	
	public CardTemplate getCardTemplate()
	{
		_writeLock.lock();
		try
		{
		if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null)
		{
			synchronized (CardTemplate.DATABASE_LOCK)
			{
				try
				{
					// Same single-attempt pattern as getLayout(): on SQLException the id-only
					// CardTemplate stays in place for good.
					_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
				} catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
				}
			}
		}
		} finally
		{
			_writeLock.unlock();
		}
		_readLock.lock();
		try
		{
			return _cardTemplate;
		} finally
		{
			_readLock.unlock();
		}
	}
	
	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}
	
	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		
		// This calls getCardTemplate(), so for a row from the database it triggers the lazy load
		// before the handler is registered.
		getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
	}
	@Override
	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			// The row is written only on the first call, and never after the instance is marked
			// unpersisted. For example, an instance from the no-arg constructor starts with
			// _persisted true, so persist() does nothing.
			if(!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				try
				{
					synchronized (DATABASE_LOCK)
					{
						getDao().createOrUpdate(this);
					}
				}
				catch (SQLException e)
				{
					// Resetting the flag on failure lets a later persist() call try again before
					// the exception is passed on.
					_persisted.set(false);
					throw e;
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	static Dao<LayoutCardTemplate, Integer> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	/**
	 * The DAO is created on first use and cached in the static field. This requires
	 * _persistenceManager to have been statically injected already.
	 */
	public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException
	{
		if(_dao == null)
			_dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
		return _dao;
	}
	
	private boolean _hasPostConstructed = false;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	@DatabaseField(generatedId=true)
	private int _id;
	
	/**
	 * Both foreign columns share the index name queryIndex and form a unique combination, so each
	 * layout and card template pair appears at most once.
	 */
	@DatabaseField(columnName="layoutId", uniqueCombo=true, indexName="queryIndex", foreign=true)
	private Layout _layout;
	@DatabaseField(columnName="cardTemplateId", uniqueCombo=true, indexName="queryIndex", foreign=true)
	private CardTemplate _cardTemplate;
	
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
	
	private AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<CardTemplate>> data)
		{
			for(PropertyChange<CardTemplate> change : data)
			{
				// The layout is invalidated once for each matching change. A batch holding both a
				// width and a height change therefore invalidates it twice, and changes to other
				// properties are ignored.
				if(change.getPropertyName().equals("width") || change.getPropertyName().equals("height"))
					getLayout().invalidate();
			}
		}
	};
}
