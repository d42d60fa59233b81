/*
 * Keeps a layout's type, cells per row, margins, gutter, cell aspect ratio and background settings
 * as an ORMLite-persisted Entity, linked to card templates through LayoutCardTemplate join rows. A
 * LayoutDescriptor either builds a new instance or, through updateWith, changes one under the
 * write lock; each field change is recorded and the changes go out on the change signal after
 * unlocking. postConstruct must run after injection: it puts the object in the DAO's cache and,
 * for unpersisted descriptor-built instances, creates joins and persists them on the executor.
 * Getters read under the read lock, and getCardTemplates loads joins from the database at most
 * once.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.LayoutRefreshOperation;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.DATABASE;
import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.OPERATIONS;

@DatabaseTable
public class Layout extends Entity<Layout>
        implements Persistent {

    /**
     * Join rows for this layout: built by postConstruct, replaced by updateWith, or loaded once by
     * getCardTemplates; getCardTemplates hands out this same list object, so callers see later
     * changes.
     */
    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
    /**
     * Set only by the descriptor constructor and read only in postConstruct; stays null for
     * instances made by the no-arg constructor, such as rows ORMLite loads.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;

    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject SignalFactory _signalFactory;

    /**
     * Stays null until postConstruct runs, so invalidate and getInvalidateSignal need
     * postConstruct first.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Needs _signalFactory already injected, which is why this runs in postConstruct rather
        // than a constructor.
        _invalidateSignal = _signalFactory.createSignal();
        try {
            // Places this instance in the DAO's object cache under its id; the cast throws
            // ClassCastException if the DAO's cache is of another type.
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(Layout.class
                    , getId(), this);
        } catch (SQLException e) {
            // A database error is only logged; construction carries on without the cache entry.
            DpsLog.e(DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }
        // Joins are created here only for unpersisted objects that came with template descriptors;
        // with null descriptors this block is skipped.
        if(!_persisted.get() && _cardTemplateDescriptors != null) {
            for (CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                _templates.add(join);
            }
            // A copy, so the background task iterates a list that later clear calls in updateWith
            // or getCardTemplates cannot change under it.
            final List<LayoutCardTemplate> joins = new ArrayList<LayoutCardTemplate>(_templates);
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (LayoutCardTemplate join : joins) {
                        try {
                            // Each join is saved before its card template; a failure logs and
                            // moves to the next join, so some pairs may stay unsaved.
                            join.persist();
                            join.getCardTemplate().persist();
                        } catch (SQLException e) {
                            DpsLog.e(DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    @DatabaseField(columnName = "layoutType")
    private String _layoutType;

    /**
     * Filled from the descriptor's cellsPerLine; the column keeps the cellsPerRow name.
     */
    @DatabaseField(columnName = "cellsPerRow")
    private int _cellsPerRow;

    @DatabaseField(columnName = "lateralMargin")
    private String _lateralMargin;

    @DatabaseField(columnName = "topMargin")
    private String _topMargin;

    @DatabaseField(columnName = "gutter")
    private String _gutter;

    @DatabaseField(columnName = "cellAspectRatio")
    private float _cellAspectRatio;

    /**
     * Kept as an int; the descriptor constructor stores 0 when the descriptor has no color.
     */
    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    @DatabaseField(columnName = "useBackgroundImage")
    private boolean _useBackgroundImage;

    /**
     * Shared by all Layout instances and created lazily by getDao.
     */
    static Dao<Layout, String> _dao = null;

    /**
     * Static, so every Layout returns the same lock object from getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Override
    protected Object getDatabaseLock () {
        return DATABASE_LOCK;
    }

    /**
     * Needs the static _persistenceManager injected first; the first call creates the DAO for the
     * table named Layout and later calls reuse it.
     */
    public static Dao<Layout, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Layout.class, "Layout");
        }
        return _dao;
    }

    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Filled by Layout$$StaticInjection once for the class, not per instance.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Used by the inject adapter's get and by ORMLite when it loads rows; field values then come
     * from the columns.
     */
    public Layout() {}

    public Layout(LayoutDescriptor desc) {
        super(desc);
        _layoutType = desc.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
        _lateralMargin = desc.lateralMargin;
        _topMargin = desc.topMargin;
        _gutter = desc.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
        // Boxed descriptor values go through safeAssign, while backgroundColor is unboxed here by
        // hand with null becoming 0.
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
        _useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);

        // Inline cardTemplates win; otherwise the list is pulled from the otherData of the
        // cardTemplates link by an unchecked cast, and with neither the descriptors stay null.
        if (desc.cardTemplates != null) {
            _cardTemplateDescriptors = desc.cardTemplates;
        } else if (desc.links.get("cardTemplates") != null) {
            _cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
        }

        // Marking templates loaded keeps getCardTemplates from replacing the joins postConstruct
        // builds in memory with a database query.
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    @Override
    public String getType() {
        return "Layout";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseLayout(json);
    }

    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key
            , Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        // Any other descriptor type is rejected before the lock is taken.
        if (!(desc instanceof LayoutDescriptor)) {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        }
        LayoutDescriptor layoutDescriptor = (LayoutDescriptor) desc;

        _writeLock.lock();
        List<PropertyChange<Layout>> changeList = null;
        try {
            // The base update runs with suppressChangeSignal true so that one combined list,
            // appended to below, is dispatched once.
            changeList = super.updateWith(key, caller, desc, true);
            // Every field follows one rule: a null descriptor value means unchanged; a differing
            // value records a PropertyChange with old and new values, then is assigned. Example:
            // stored cellsPerRow 3 with cellsPerLine 4 records 3 to 4 and stores 4; cellsPerLine
            // null leaves 3.
            if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
                changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, caller));
                _layoutType = layoutDescriptor.layoutType;
            }
            // The int field is boxed to Integer for equals, so 4 against 4 counts as equal and
            // records nothing.
            if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
                changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, caller));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }
            if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
                changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, caller));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }
            if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
                changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, caller));
                _topMargin = layoutDescriptor.topMargin;
            }
            if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
                changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
                _gutter = layoutDescriptor.gutter;
            }
            // Float.equals compares bit patterns, so 0.0f and -0.0f count as different here.
            if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
                changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, caller));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }
            if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, caller));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }
            if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
                changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, caller));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }

            // A cardTemplates link replaces the join list wholesale: it is cleared, then each
            // descriptor yields a template and join that are saved synchronously under the write
            // lock; one that fails is logged and left out. Template changes add nothing to
            // changeList.
            if (desc.links.get("cardTemplates") != null) {
                List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)
                        desc.links.get("cardTemplates").otherData.get("cardTemplates");
                _templates.clear();
                for (CardTemplateDescriptor ctd : cardTemplateDescriptors) {
                    try {
                        CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                        LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                        template.persist();
                        join.persist();
                        _templates.add(join);
                    } catch (SQLException e) {
                        DpsLog.e(DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }

            // Any recorded change clears _persisted so a later save writes the row again.
            if (!changeList.isEmpty()) {
                //means there was something changed we might want to save.
                _persisted.set(false);
            }
        } finally {
            // Dispatch happens after unlocking, so listeners run without this entity's write lock
            // held.
            _writeLock.unlock();
            // changeList is null only if the base update threw; then nothing is dispatched and the
            // exception propagates.
            if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    @Override
    public EntityRefreshOperation refresh() {
        // Under _refreshLock, a LayoutRefreshOperation that is already the current state-changing
        // operation is returned again, so concurrent refresh calls share one operation rather than
        // starting two.
        synchronized (_refreshLock) {
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof LayoutRefreshOperation) {
                return (LayoutRefreshOperation) op;
            } else {
                op = _operationFactory.createLayoutRefreshOperation(this);
                try {
                    // The operation was just created, so a DoubleStartException is only logged and
                    // the operation is still returned.
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(OPERATIONS, e, "Unexpected DoubleStartException");
                }
                return (EntityRefreshOperation) op;
            }
        }
    }

    /**
     * Each getter reads its one field under the read lock so it never sees a field in the middle
     * of an updateWith pass.
     */
    public int getBackgroundColor() {
        _readLock.lock();
        try {
            return _backgroundColor;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage() {
        _readLock.lock();
        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow() {
        _readLock.lock();
        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLateralMargin() {
        _readLock.lock();
        try {
            return _lateralMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTopMargin() {
        _readLock.lock();
        try {
            return _topMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGutter() {
        _readLock.lock();
        try {
            return _gutter;
        } finally {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio() {
        _readLock.lock();
        try {
            return _cellAspectRatio;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Starts false for objects loaded from the database, so their joins are queried on the first
     * getCardTemplates call; the descriptor constructor sets it true.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

    public List<LayoutCardTemplate> getCardTemplates() {
        // getAndSet inside a monitor on the flag makes the query run at most once, even when it
        // fails; a failed query leaves the list cleared and is never retried.
        synchronized(_hasLoadedTemplates) {
            if (!_hasLoadedTemplates.getAndSet(true)) {
                // CardTemplate's database lock is held while the join table is queried.
                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        _templates.clear();
                        _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                    } catch (SQLException e) {
                        DpsLog.e(DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
                    }
                }
            }
        }
        _readLock.lock();
        try {
            // The live list is returned, not a copy; the read lock covers only this read of the
            // reference.
            return _templates;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hasTemplate(CardTemplate template) {
        // A copy is taken under the read lock and the loop scans the copy, so the comparisons run
        // unlocked on a stable snapshot.
        List<LayoutCardTemplate> templates = getCardTemplates();
        _readLock.lock();
        try {
            templates = new ArrayList<LayoutCardTemplate>(templates);
        } finally {
            _readLock.unlock();
        }
        for (LayoutCardTemplate lct : templates) {
            // Matches by CardTemplate.equals against each join's template.
            if (lct.getCardTemplate().equals(template)) {
                return true;
            }
        }
        return false;
    }

    public Signal<Void> getInvalidateSignal() {
        return _invalidateSignal;
    }

    public void invalidate() {
        // null is the Void payload for listeners of getInvalidateSignal.
        _invalidateSignal.dispatch(null);
    }
}
