/*
 * Article is an ORMLite-backed content entity that extends DynamicContent. It is built from an
 * ArticleDescriptor, which its injected parser reads from JSON, and is changed later through
 * updateWith. updateWith compares each descriptor value under the inherited write lock, collects
 * PropertyChange entries, clears the persisted flag and dispatches the changes once the lock is
 * released. The pages-viewed BitSet is stored as Base64 text of its Java serialization in
 * collectionData: persist() writes it and postConstruct() reads it back. Getters read fields under
 * the inherited read lock. The DAO is created lazily from the statically injected
 * PersistenceManager.
 */
package com.albevio.dexter.android.walsworth.model;

import android.util.Base64;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.download.RefreshProductIdsOperation;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.albevio.dexter.android.walsworth.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Article extends DynamicContent<Article> {
    /**
     * Set per instance by the inject adapter. Within this class only jsonToDescriptor uses it, so
     * it must be injected before that method is called.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Filled by the static injection. getDao() dereferences it, so the static injection must run
     * before the first getDao() call.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Cached DAO shared by every Article. It stays null until getDao() first runs, and later calls
     * reuse it.
     */
    static Dao<Article, String> _dao = null;

    /**
     * A single lock object for all Article instances, handed to the base class through
     * getDatabaseLock().
     */
    public static final Object DATABASE_LOCK = new Object();

    @DatabaseField(columnName="hideFromBrowsePage")
    private boolean _hideFromBrowsePage = false;

    /**
     * Stays -1 until a descriptor supplies a value. updateWith only touches it when the
     * descriptor's pages is non-null.
     */
    @DatabaseField(columnName="pages")
    private int     _pages              = -1;

    @DatabaseField(columnName="smoothScrolling")
    private boolean _isSmoothscrolling  = false;

    @DatabaseField(columnName="dimensions", dataType=DataType.SERIALIZABLE)
    private Dimension _dimensions       = null;

    @DatabaseField(columnName="formatVersion", dataType=DataType.SERIALIZABLE)
    private Version _formatVersion      = null;

    /**
     * Holds the Base64 text of the serialized _pagesViewed BitSet. postConstruct treats an empty
     * string as nothing saved and starts an empty BitSet.
     */
    @DatabaseField(columnName="collectionData", dataType=DataType.LONG_STRING)
    private String _collectionData      = "";

    @DatabaseField(columnName="productIdsHref")
    protected String _productIdsHref    = null;

    @DatabaseField(columnName="isFitToScreen")
    protected boolean _isFitToScreen    = true; //By default articles are fit to screen

    protected boolean _isLegacyFolioFormat = false;

    /**
     * The list is final and is refilled in place by the constructor and updateWith, so the
     * reference returned by getTiles stays the same object across updates.
     */
    private final List<Tile> _tiles         = new ArrayList<>();
    private LayoutType  _layoutPolicy       = null;
    /**
     * Not a column itself. It reaches the database only through _collectionData, and stays null
     * until postConstruct fills it.
     */
    private BitSet      _pagesViewed        = null;
    //see if the article is served by phone gap
    private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);
    /**
     * Guards refreshProductIds, so concurrent callers cannot both decide that no refresh is
     * running and each start one.
     */
    private final Object _refreshProductIdsLock = new Object();
    /**
     * Not stored. isParsed() combines it with _manifest, and it is set through the constructor,
     * updateWith and setArticleAndOverlaysXmlParsed.
     */
    private boolean _isArticleAndOverlaysXmlParsed = false;
    @DatabaseField(columnName="migrated")
    protected boolean _isMigrated;
    @DatabaseField(columnName="articleText")
    protected String _articleText;

    /**
     * The null check and assignment are not synchronized. The first caller creates the DAO under
     * the name "Article", and later callers get the cached one.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(Article.class, "Article");
        }
        return _dao;
    }

    //No-arg constructor for ormlite
    Article() {
    }

    /**
     * Copies the descriptor into fields. Nullable boxed values go through
     * PrimitiveUtils.safeAssign before they reach primitive fields. The links map supplies
     * _manifestHref from key "articleFolio" and _productIdsHref from key "productIds", and a
     * missing key leaves the field as it was.
     */
    public Article(ArticleDescriptor articleDescriptor) {
        super(articleDescriptor);

        _pages          = PrimitiveUtils.safeAssign(articleDescriptor.pages);

        if(articleDescriptor.tiles != null) {
            _tiles.clear();
            _tiles.addAll(articleDescriptor.tiles);
        }
        _layoutPolicy       = articleDescriptor.layoutPolicy;
        _isSmoothscrolling  = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);

        _hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
        _dimensions         = articleDescriptor.dimensions;
        _formatVersion      = articleDescriptor.formatVersion;
        _isLegacyFolioFormat= PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
        _accessState        = AccessState.parse(articleDescriptor.accessState);
        _isMigrated         = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
        _articleText        = articleDescriptor.articleText;
        _isArticleAndOverlaysXmlParsed   = articleDescriptor.isParsed;
        // Passes true as the second argument, which matches the field's default of fit to screen.
        _isFitToScreen      = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen, true);

        // Only set when the descriptor carries a value. Otherwise the flag stays false.
        if(articleDescriptor.isServedFromPhoneGap != null) {
            _isServedFromPhoneGap.set(articleDescriptor.isServedFromPhoneGap);
        }
        if(articleDescriptor.links != null) {
            Map<String, LinkDescriptor> links = articleDescriptor.links;

            if(links.containsKey("articleFolio")) {
                this._manifestHref = links.get("articleFolio").href;
            }

            if(links.containsKey("productIds")) {
                this._productIdsHref = links.get("productIds").href;
            }
        }
    }

    /**
     * Registers this instance in the DAO's object cache under its id, then restores _pagesViewed
     * from _collectionData. The cast requires the DAO's object cache to be a ModelObjectCache. A
     * SQLException is only logged, and the BitSet restore still runs.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        try {
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            cache.silentPut(Article.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
        }

        // An empty string means no BitSet was ever saved, so the else branch starts a fresh, empty
        // BitSet.
        if(_collectionData.length() > 0) {
            ObjectInputStream ois = null;
            try {
                byte[] data = Base64.decode(_collectionData,Base64.DEFAULT);
                // If the stream header cannot be read, the IOException is logged in the catches
                // below and _pagesViewed keeps whatever value it already had.
                ois = new ObjectInputStream(new ByteArrayInputStream(data));
                try {
                    // Any exception from readObject or from the cast, such as an unknown class or
                    // a non-BitSet object, is caught and falls back to an empty BitSet.
                    _pagesViewed = (BitSet) ois.readObject();
                } catch(Exception cnfe) {
                    _pagesViewed = new BitSet();
                }
            } catch(StreamCorruptedException e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
            }
            catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
            } finally {
                if(ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
                    }
                }
            }
        } else {
            _pagesViewed = new BitSet();
        }
    }

    @Override
    public String getType() {
        return "Article";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Delegates to the injected parser, so _entityParser must already be injected or this call
        // fails.
        return _entityParser.parseArticle(json);
    }

    public String getProductIdsHref() {

        _readLock.lock();
        try {
            return _productIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat() {
        _readLock.lock();
        try {
            return _isLegacyFolioFormat;
        } finally {
            _readLock.unlock();
        }
    }

    public String getArticleText() {
        _readLock.lock();
        try {
            return _articleText;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public List<PropertyChange<Article>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if(!(desc instanceof ArticleDescriptor)) {
            throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        }
        ArticleDescriptor articleDescriptor = (ArticleDescriptor)desc;
        _writeLock.lock();
        List<PropertyChange<Article>> changeList = null;
        try {
            changeList = super.updateWith(key, caller, desc, true);
            Queue<Object> calculatedPropertyValues = this.getCalculatedPropertyValues();
            AccessState newState = AccessState.parse(articleDescriptor.accessState);
            // accessState is compared only when the descriptor supplies it. A null value is parsed
            // but then ignored.
            if(articleDescriptor.accessState != null && _accessState != newState) {
                changeList.add(new PropertyChange<Article>(this, "accessState", _accessState, newState, caller));
                _accessState = newState;
            }

            // Comparing the primitive with the Boolean unboxes it, so this is a value comparison.
            // The pages check below works the same way with Integer.
            if(articleDescriptor.hideFromBrowsePage != null && _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage) {
                changeList.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller));
                _hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
            }

            if(articleDescriptor.pages != null && _pages != articleDescriptor.pages) {
                changeList.add(new PropertyChange<Article>(this, "pages", _pages, articleDescriptor.pages, caller));
                _pages = articleDescriptor.pages;
            }

            if(articleDescriptor.tiles != null) {
                // Any non-null tiles list counts as a change, even an equal one. The old value is
                // a copy, because _tiles is then cleared and refilled in place.
                changeList.add(new PropertyChange<Article>(this, "tiles", new ArrayList<>(_tiles), articleDescriptor.tiles, caller));
                _tiles.clear();
                _tiles.addAll(articleDescriptor.tiles);
            }

            // Null on the current side counts as different. For example, a null _layoutPolicy and
            // any non-null descriptor policy produce a change.
            if(articleDescriptor.layoutPolicy != null
                    && (_layoutPolicy == null || !_layoutPolicy.equals(articleDescriptor.layoutPolicy))) {
                changeList.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, caller));
                _layoutPolicy = articleDescriptor.layoutPolicy;
            }

            if(articleDescriptor.isSmoothscrolling != null && _isSmoothscrolling != articleDescriptor.isSmoothscrolling) {
                changeList.add(new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, caller));
                _isSmoothscrolling = articleDescriptor.isSmoothscrolling;
            }

            if(articleDescriptor.dimensions != null
                    && (_dimensions == null || !_dimensions.equals(articleDescriptor.dimensions))) {
                changeList.add(new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, caller));
                _dimensions = articleDescriptor.dimensions;
            }

            if(articleDescriptor.formatVersion != null
                    && (_formatVersion == null || !_formatVersion.equals(articleDescriptor.formatVersion))) {
                changeList.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, caller));
                _formatVersion = articleDescriptor.formatVersion;
            }

            if(articleDescriptor.isParsed != null
                    &&  _isArticleAndOverlaysXmlParsed != articleDescriptor.isParsed) {
                changeList.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, articleDescriptor.isParsed, caller));
                _isArticleAndOverlaysXmlParsed = articleDescriptor.isParsed;
            }

            // Only the link keys present in the map are checked. An href equal to the current one
            // adds no change.
            if(articleDescriptor.links != null) {
                Map<String, LinkDescriptor> links = articleDescriptor.links;

                if(links.containsKey("articleFolio")) {
                    String manifestHref = links.get("articleFolio").href;
                    if(!manifestHref.equals(_manifestHref)) {
                        changeList.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, manifestHref, caller));
                        _manifestHref = manifestHref;
                    }
                }

                if(links.containsKey("productIds")) {
                    String productIdsHref = links.get("productIds").href;
                    if(!productIdsHref.equals(_productIdsHref)) {
                        changeList.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, productIdsHref, caller));
                        _productIdsHref = productIdsHref;
                    }
                }
            }

            if(articleDescriptor.isMigrated != null
                    && _isMigrated != articleDescriptor.isMigrated) {
                changeList.add(new PropertyChange<Article>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, caller));
                _isMigrated = articleDescriptor.isMigrated;
            }

            if(articleDescriptor.isFitToScreen != null && _isFitToScreen != articleDescriptor.isFitToScreen) {
                changeList.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, caller));
                // Only reached when isFitToScreen is non-null, so the unboxed value is stored.
                _isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
            }
            // Must run after every field update above, so that isParsed is compared against the
            // snapshot taken before those updates.
            changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));

            if(!changeList.isEmpty()) {
                //assuming simple strict dirty flag here for now. But an extreme case might be where
                //an update does not result in an 'actual' change.
                _persisted.set(false);
            }
        } finally {
            // The lock is released before dispatch, so listeners run without the write lock held.
            // Because dispatch sits in finally, changes gathered before an exception are still
            // announced. changeList is null only if super.updateWith threw.
            _writeLock.unlock();
            if(changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> queue = super.getCalculatedPropertyValues();
        queue.add(isParsed());
        return queue;
    }

    @Override
    protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> oldValues, Object caller) {
        List<PropertyChange<Article>> changes = super.getCalculatedChanges(oldValues, caller);
        // Takes the value this class appended. remove() throws if the queue did not come from
        // getCalculatedPropertyValues.
        Object val = oldValues.remove();
        if((Boolean)val != isParsed()) {
            changes.add(new PropertyChange<>(this, "isParsed", val, isParsed(), caller));
        }
        return changes;
    }

    public boolean hideFromBrowsePage() {
        _readLock.lock();
        try {
            return _hideFromBrowsePage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the live list, not a copy. The lock covers only reading the reference, so iteration
     * by the caller can overlap with updateWith clearing and refilling the list.
     */
    public List<Tile> getTiles() {
        _readLock.lock();
        try {
            return _tiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLayoutPolicy() {
        _readLock.lock();
        try {
            return _layoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSmoothscrolling() {
        _readLock.lock();
        try {
            return _isSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFitToScreen() {
        _readLock.lock();
        try {
            return _isFitToScreen;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isMigrated() {
        _readLock.lock();
        try {
            return _isMigrated;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isServedFromPhoneGap() {
        _readLock.lock();
        try {
            return _isServedFromPhoneGap.get();
        } finally {
            _readLock.unlock();
        }
    }

    public Dimension getDimensions() {
        _readLock.lock();
        try {
            return _dimensions;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean isParsed() {
        _readLock.lock();
        try {
            if(isServedFromPhoneGap()) {
                return true;
            } else if(_manifest != null && _isArticleAndOverlaysXmlParsed) {
                return true;
            } else {
                return false;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Requires a valid modification key, otherwise it throws. A change is recorded only when the
     * value actually differs, and it is dispatched after the write lock is released.
     */
    public void setArticleAndOverlaysXmlParsed(ModificationKey key, Object caller, boolean isParsed) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<Article>> changes = new ArrayList<>();

        _writeLock.lock();
        try {
            if(this._isArticleAndOverlaysXmlParsed != isParsed) {
                changes.add(new PropertyChange<>(this, "isParsed", this._isArticleAndOverlaysXmlParsed, isParsed, caller));

                this._isArticleAndOverlaysXmlParsed = isParsed;
            }
        } finally {
            _writeLock.unlock();
        }

        if(!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    public boolean canPreview() {
        // Delegates to the inherited entitlement service.
        return _entitlementService.canPreview(this);
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(_pagesViewed);
                oos.close();
                _collectionData = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
                baos.close();
            } catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
            }
            super.persist();
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        return "[Article " + getId() + " -- " + hashCode() + "]";
    }

    public RefreshProductIdsOperation refreshProductIds() {
        // Reuses the current state-changing operation if it is already a
        // RefreshProductIdsOperation. Otherwise it creates one and starts it on the executor. The
        // lock makes this check-then-start step atomic among callers of this method. A
        // DoubleStartException is only logged, and the operation is still returned.
        synchronized(_refreshProductIdsLock) {
            Operation op = getCurrentStateChangingOperation();
            RefreshProductIdsOperation operation;
            if(op instanceof RefreshProductIdsOperation) {
                operation = (RefreshProductIdsOperation)op;
            } else {
                op = _operationFactory.createRefreshProductIdsOperation(this);
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                operation = (RefreshProductIdsOperation)op;
            }
            return operation;
        }
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public List<DynamicContentSharedResource> getSharedResources() {
        synchronized(_haveLoadedSharedResources) {
            if(!_haveLoadedSharedResources.getAndSet(true)) {
                try {
                    synchronized (ArticleSharedResource.DATABASE_LOCK) {
                        _sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _sharedResources;
        } finally {
            _readLock.unlock();
        }
    }
}
