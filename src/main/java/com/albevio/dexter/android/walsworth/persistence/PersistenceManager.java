/*
 * Hands out ORMLite DAOs for model classes. createDao(Class, Class) makes sure the table exists,
 * gets the DAO from the helper's connection source and points its object cache at the shared
 * ModelObjectCache. The one-argument and class-name overloads wrap that DAO in CacheDao or its
 * EntityDao subclass. CacheDao forwards each Dao method to the inner DAO after first calling
 * DpsUIThreadCatcher.catchMeIfYouCan(). Its queryForId reads the object cache first and queries
 * the database only on a miss. Both fields arrive by injection after construction, so every method
 * here relies on injection having finished.
 */
package com.albevio.dexter.android.walsworth.persistence;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.utils.performance.DpsUIThreadCatcher;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * With Dagger's singleton handling there is one PersistenceManager per object graph, so all DAOs
 * it creates share the same _helper and _modelObjectCache.
 */
@Singleton
public class PersistenceManager {
    /**
     * Supplies the ConnectionSource used by createDao and clearTable; it is set by injection only
     * after the constructor returns.
     */
    @Inject ApplicationOpenHelper _helper;
    /**
     * Installed as the ORMLite object cache on each DAO built by createDao(Class, Class), so
     * cached objects of all model classes created here live in this one instance.
     */
    @Inject ModelObjectCache _modelObjectCache;

    /**
     * The constructor leaves both fields null; the adapter's injectMembers fills them right after,
     * so nothing here should run before that.
     */
    @Inject public PersistenceManager() {}

    /**
     * Builds the ORMLite DAO that the wrapping overloads decorate. The table is created first if
     * absent, so later queries on a fresh database do not fail for a missing table. DaoManager
     * then supplies the DAO for this connection source and class, and its object cache is pointed
     * at the shared ModelObjectCache. pk only fixes the generic ID type and is not read at
     * runtime; the String-id overloads below pass String.class. SQLExceptions from either step
     * reach the caller.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> pk) throws SQLException {
        
        ConnectionSource connSrc = _helper.getConnectionSource();
        
        TableUtils.createTableIfNotExists(connSrc, clazz);
        
        // DaoManager keeps DAOs per connection source and class, so a second call for the same
        // class can return the same instance and set its cache again.
        Dao<T, ID> newDao = DaoManager.createDao(connSrc, clazz);
        
        // Route the DAO's object lookups through the shared model cache.
        newDao.setObjectCache(_modelObjectCache);
        
        // Returned unwrapped: callers of this overload get no cache-first queryForId and no
        // catchMeIfYouCan call before each method.
        return newDao;
    }
    
    /**
     * Clear the entire table.
     *
     * @param clazz Model class.
     */
    public void clearTable(Class<?> clazz) {
        // Errors are logged under the DATABASE category and swallowed, so callers cannot tell
        // whether the rows were removed.
        try {
            ConnectionSource connSrc = _helper.getConnectionSource();
            // TableUtils.clearTable deletes the rows but keeps the table. Nothing in this method
            // touches _modelObjectCache, so objects already cached for clazz stay there.
            TableUtils.clearTable(connSrc, clazz);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
        }
    }



    /**
     * Create a cache-backed DAO with string ids.
     * @param clazz Model class.
     * @return the wrapped DAO
     * @throws SQLException
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        // Overload choice matters here. createDao(Foo.class) gives a CacheDao,
        // createDao(Foo.class, "x") gives an EntityDao, and createDao(Foo.class, String.class)
        // gives the unwrapped DAO from the two-Class overload.
        return new CacheDao<>(createDao(clazz, String.class), clazz);
    }

    /**
     * Accepts only Entity subclasses. Like the one-argument overload it uses String ids, and it
     * keeps className in the returned EntityDao.
     */
    public <T extends Entity> Dao<T, String> createDao(Class<T> clazz, String className) throws SQLException {
        return new EntityDao<>(createDao(clazz, String.class), clazz, className);
    }

    /**
     * CacheDao with String ids for Entity models, carrying a class name given when it is created.
     */
    public static class EntityDao<T extends Entity> extends CacheDao<T, String> {

        private static final String DELIMITER = "::::";

        /**
         * Set once from the className argument of createDao(Class, String).
         */
        private String _className;

        public EntityDao(Dao<T, String> dao, Class<T> clazz, String className) {
            super(dao, clazz);
            _className = className;
        }

        /**
         * Defers entirely to CacheDao.queryForId: object cache first, database on a miss.
         */
        @Override
        public T queryForId(String id) throws SQLException {
            return super.queryForId(id);
        }
    }

    /**
     * A decorator for the Dao interface.
     * @param <T>
     * @param <ID>
     */
    public static class CacheDao<T, ID> implements Dao<T, ID> {

        /**
         * Inner DAO that receives each call. When built by createDao it already has the shared
         * ModelObjectCache installed, which queryForId reads.
         */
        private Dao<T, ID> _dao;
        /**
         * Used as the class part of the cache lookup in queryForId, so it has to be the inner
         * DAO's data class.
         */
        private Class<T> _clazz;

        public CacheDao(Dao<T, ID> dao, Class<T> clazz) {
            _dao = dao;
            _clazz = clazz;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T queryForId(ID id) throws SQLException {
            // Lookup order: getObjectCache().get(_clazz, id) comes first and yields null when
            // nothing is stored; only then does the inner DAO query the database. For example, a
            // second queryForId("a1") after the object for "a1" was cached returns that same
            // instance without a database read. catchMeIfYouCan runs here and again inside this
            // class's getObjectCache().
            DpsUIThreadCatcher.catchMeIfYouCan();
            T ret = getObjectCache().get(_clazz, id);
            // A miss and a stored null look the same, and both fall through to the database.
            if (ret == null) {
                ret = _dao.queryForId(id);
            }
            return ret;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            // Unlike queryForId, this method and the other query methods below skip the direct
            // cache read and go straight to the inner DAO.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFirst(preparedQuery);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> queryForAll() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForAll();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> queryForEq(String fieldName, Object value) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForEq(fieldName, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> queryForMatching(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatching(matchObj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatchingArgs(matchObj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValues(fieldValues);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValuesArgs(fieldValues);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T queryForSameId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForSameId(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder<T, ID> queryBuilder() {
            // The returned builder belongs to the inner DAO, so statements run through builder
            // methods such as query() go to it directly. They do not pass through this wrapper or
            // its catchMeIfYouCan call.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryBuilder();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UpdateBuilder<T, ID> updateBuilder() {
            // Same as queryBuilder: the builder is tied to the inner DAO.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateBuilder();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DeleteBuilder<T, ID> deleteBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteBuilder();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.query(preparedQuery);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int create(T data) throws SQLException {
            // create and the other write methods return the inner DAO's changed-row count
            // unchanged.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.create(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T createIfNotExists(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createIfNotExists(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Returns ORMLite's CreateOrUpdateStatus as is, telling the caller whether a row was
            // inserted or updated and how many lines changed.
            return _dao.createOrUpdate(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int update(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int updateId(T data, ID newId) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateId(data, newId);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(preparedUpdate);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int refresh(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Reloads data's fields from its row, matched by the id taken from data.
            return _dao.refresh(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int delete(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int deleteById(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteById(id);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int delete(Collection<T> datas) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(datas);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int deleteIds(Collection<ID> ids) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteIds(ids);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(preparedDelete);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableIterator<T> iterator() {
            // Each returned iterator holds a database connection until it is closed or read to the
            // end.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableIterator<T> iterator(int resultFlags) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(resultFlags);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery, resultFlags);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableWrappedIterable<T> getWrappedIterable() {
            // The caller must close the wrapped iterable; each pass over it opens a new iterator
            // on the inner DAO.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable(preparedQuery);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void closeLastIterator() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Closes only the iterator most recently opened through the inner DAO.
            _dao.closeLastIterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GenericRawResults<String[]> queryRaw(String query, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // The SQL and its arguments are passed on as given; the arguments are bound as
            // statement parameters rather than spliced into the query.
            return _dao.queryRaw(query, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> rowMapper, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, rowMapper, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <UO> GenericRawResults<UO> queryRaw(String query, DataType[] columnTypes, RawRowObjectMapper<UO> mapper, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, mapper, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long queryRawValue(String query, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Returns the first column of the first result row as a long.
            return _dao.queryRawValue(query, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int executeRaw(String statement, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRaw(statement, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int executeRawNoArgs(String statement) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRawNoArgs(statement);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int updateRaw(String statement, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateRaw(statement, arguments);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // catchMeIfYouCan runs once before the batch. DAO calls made inside the callable
            // trigger it again only if they go through a CacheDao.
            return _dao.callBatchTasks(callable);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String objectToString(T data) {
            // Even methods that never reach the database, such as this one, call catchMeIfYouCan
            // first.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectToString(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean objectsEqual(T data1, T data2) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectsEqual(data1, data2);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ID extractId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.extractId(data);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class<T> getDataClass() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getDataClass();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FieldType findForeignFieldType(Class<?> clazz) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.findForeignFieldType(clazz);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isUpdatable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isUpdatable();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isTableExists() throws SQLException {
            // Asks the database about the table; after createDao it normally exists.
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isTableExists();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long countOf() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // The prepared query must be a count query, such as one built with setCountOf(true).
            return _dao.countOf(preparedQuery);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void assignEmptyForeignCollection(T parent, String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.assignEmptyForeignCollection(parent, fieldName);
        }

        /**
         * Forwards like the rest; the returned collection is empty and tied to fieldName on the
         * inner DAO.
         */
        @Override
        public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getEmptyForeignCollection(fieldName);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setObjectCache(boolean enabled) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Replacing or disabling the cache here changes what queryForId reads through
            // getObjectCache(), because the inner DAO holds that reference.
            _dao.setObjectCache(enabled);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setObjectCache(ObjectCache objectCache) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(objectCache);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ObjectCache getObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getObjectCache();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Acts on the cache the inner DAO holds, which after createDao is the ModelObjectCache
            // shared with the other DAOs built by PersistenceManager.
            _dao.clearObjectCache();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T mapSelectStarRow(DatabaseResults results) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.mapSelectStarRow(results);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getSelectStarRowMapper();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RawRowMapper<T> getRawRowMapper() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getRawRowMapper();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean idExists(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Asks the database, not the object cache, whether a row with this id exists.
            return _dao.idExists(id);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DatabaseConnection startThreadConnection() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Pair with endThreadConnection so the connection is handed back; both go straight to
            // the inner DAO's connection source.
            return _dao.startThreadConnection();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void endThreadConnection(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.endThreadConnection(connection);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setAutoCommit(boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(autoCommit);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Auto-commit, commit and rollBack act on a connection obtained from
            // startThreadConnection.
            _dao.setAutoCommit(connection, autoCommit);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAutoCommit() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit(connection);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void commit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.commit(connection);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void rollBack(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.rollBack(connection);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ConnectionSource getConnectionSource() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // The same ConnectionSource that createDao took from _helper.
            return _dao.getConnectionSource();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setObjectFactory(ObjectFactory<T> objectFactory) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Installs the factory on the inner DAO, which uses it to build the objects it maps
            // rows into.
            _dao.setObjectFactory(objectFactory);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CloseableIterator<T> closeableIterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Like iterator(): the caller closes the result to release its connection.
            return _dao.closeableIterator();
        }
    }
}
