/*
 * Tracks how many bytes downloaded content takes on external storage and deletes the least
 * recently accessed content when that total passes a threshold or a disk-full failure is reported.
 * Each purgeable gets a PurgeComparable holding its measured size, last access time and two sets
 * of blockers. Unblocked entries wait in a priority queue with the oldest access at its head. Size
 * updates, blocker removals and disk-full reports can lead to initiatePurgeCheckIfNeeded, which
 * schedules one background run of _purgeRunnable; that run polls the queue and runs purge
 * operations until usage falls to the lower threshold. Pinning dynamic content also pins its
 * shared resources and follows their version changes. Manager-wide blockers, including one held
 * during startup reconciliation, hold purges back until they are removed.
 */
package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance exists per object graph. State used by the public synchronized methods is guarded
 * by this object's monitor. _purgePreventers has its own lock, and the counters are atomics so
 * _purgeRunnable can read them without holding the manager monitor.
 */
@Singleton
public class PurgeManager {
    private final SettingsService                   _settingsService;
    private final BackgroundExecutor                _executor;
    private final OperationFactory                  _operationFactory;
    private final FileUtils                         _fileUtils;
    private final DatabaseUtils                     _databaseUtils;
    /**
     * A purge starts once _bytesConsumed exceeds the upper threshold and continues until the total
     * is at or below the lower one, so each run frees a batch of bytes.
     */
    private final long                              _cachePurgeUpperThreshold;
    private final long                              _cachePurgeLowerThreshold;

    /**
     * Holds every purgeable the manager knows about, keyed by the purgeable itself. This includes
     * blocked entries that are absent from _purgeQueue. A completed purge removes the entry.
     */
    private final HashMap<Purgeable, PurgeComparable>           _purgeablesOnDisk            = new HashMap<Purgeable, PurgeComparable>();
    /**
     * Holds purge candidates, with the unblocked entry accessed least recently at the head
     * according to PurgeComparable.compareTo. A PriorityBlockingQueue places an element when it is
     * inserted, so entries are taken out when blocked and re-added when their last blocker goes.
     */
    private final PriorityBlockingQueue<PurgeComparable>        _purgeQueue                  = new PriorityBlockingQueue<PurgeComparable>();
    /**
     * Holds the version-change handlers currently attached to shared-resource references for
     * pinned dynamic content. Each handler removes itself from this set when it sees a
     * currentVersion change.
     */
    private final Set<Signal.Handler>                           _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();
    /**
     * Maps each dynamic content to the shared resources it had pinned at its last update. The list
     * is used to find pins that must be dropped when the content's set of resources changes.
     */
    private final Map<DynamicContent, List<SharedResource>>     _pinnedSharedResources       = new HashMap<DynamicContent, List<SharedResource>>();

    /**
     * Sum of the sizes of all entries in _purgeablesOnDisk, with pinned entries counting as zero.
     * Updates that would make it negative reset it to 0.
     */
    private final AtomicLong                                    _bytesConsumed               = new AtomicLong(0);
    /**
     * True while a run of _purgeRunnable is scheduled and has not yet started, so repeated checks
     * leave at most one pending run.
     */
    private final AtomicBoolean                                 _purgeNeeded                 = new AtomicBoolean(false);
    /**
     * Objects that currently forbid a purge pass, guarded by the set's own monitor. Because it is
     * a set, adding the same object twice needs only one removal.
     */
    private final Set<Object>                                   _purgePreventers             = new HashSet<Object>();
    /**
     * Set by onDiskFullFailure to force a purge whatever the byte total. It is cleared only after
     * a purge pass finishes its loop.
     */
    private final AtomicBoolean                                 _receivedDiskFullFailure     = new AtomicBoolean(false);

    /**
     * Both directories are read from the application context at construction. They are the parents
     * of every purgeable's per-item directories.
     */
    private final File _cacheDir  = MainApplication.getAppContext().getExternalCacheDir();
    private final File _filesDir  = MainApplication.getAppContext().getExternalFilesDir(null);

    /**
     * The operation _purgeRunnable is currently running, or null between candidates. It is read
     * and written under the manager monitor so registerPurgeBlocker can cancel it.
     */
    private AbstractPurgeOperation _purgeOperation = null;

    @Inject
    public PurgeManager(final SettingsService settingsService,
                        final BackgroundExecutor executor,
                        final OperationFactory operationFactory,
                        final FileUtils fileUtils,
                        final DatabaseUtils databaseUtils) {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;

        // read the purge thresholds from settings, falling back to defaults when not set
        final Long cachePurgeThreshold = _settingsService.getLong("CachePurgeThreshold");
        final Long cachePurgeAmount = _settingsService.getLong("CachePurgeAmount");
        // With no settings, the upper threshold is 786432000 bytes (750 MiB) and the lower one is
        // 786432000 - 134217728 = 652214272 bytes (622 MiB). A purge amount larger than the
        // threshold would give a negative lower threshold, and that is rejected below.
        _cachePurgeUpperThreshold = cachePurgeThreshold == null ? 786432000L : cachePurgeThreshold;
        _cachePurgeLowerThreshold = _cachePurgeUpperThreshold - (cachePurgeAmount == null ? 134217728L
                                                                                          : cachePurgeAmount);

        if (_cachePurgeLowerThreshold < 0L) {
            throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
        }

        // block all purge operations until the startup reconciliation below has finished
        addPurgeOperationBlocker(PurgeManager.this);

        // execute the cleaning of the database in background so we don't delay construction
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // The four lists are reused: first for interrupted purges, then for all downloaded
                // purgeables.
                List<FilteredCollection> collections;
                List<Article> articles;
                List<DynamicBanner> dynamicBanners;
                List<SharedResource> sharedResources;

                // Find all collections that still have purge in progress, which means the process
                // was killed during their purge, and finish purging them.
                collections = _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);
                // Each kind of purgeable is queried with the oldest access first, and a null
                // result skips that kind.
                if (collections != null) {
                    if (collections.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d collection with purge in progress. This should not happen.", collections.size());
                    }
                    for (FilteredCollection collection : collections) {
                        final AbstractPurgeOperation collectionPurge = _operationFactory.createPurgeOperation(collection);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for collection %s", collection.getId());
                        // The operation runs synchronously on this background thread, so every
                        // interrupted purge finishes before sizes are loaded. _purgeRunnable
                        // cannot start meanwhile, because the manager itself is still registered
                        // as a blocker.
                        collectionPurge.run();
                    }
                }

                // Same for articles with purge in progress
                articles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);
                if (articles != null) {
                    if (articles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d articles with purge in progress. This should not happen.", articles.size());
                    }
                    for (Article article : articles) {
                        final AbstractPurgeOperation articlePurge = _operationFactory.createPurgeOperation(article);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for article %s", article.getId());
                        articlePurge.run();
                    }
                }

                // Same for dynamicBanners with purge in progress
                dynamicBanners = _databaseUtils.getPurgeInProgressDynamicBanners("lastAccessedTime", true);
                if (dynamicBanners != null) {
                    if (dynamicBanners.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d dynamicBanners with purge in progress. This should not happen.", dynamicBanners.size());
                    }
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        final AbstractPurgeOperation dynamicBannerPurge = _operationFactory.createPurgeOperation(dynamicBanner);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for dynamicBanner %s", dynamicBanner.getId());
                        dynamicBannerPurge.run();
                    }
                }

                // Same for shared resources with purge in progress
                sharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);
                if (sharedResources != null) {
                    if (sharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d shared resources with purge in progress. This should not happen.", sharedResources.size());
                    }
                    for (SharedResource sharedResource : sharedResources) {
                        final AbstractPurgeOperation sharedResourcePurge = _operationFactory.createPurgeOperation(sharedResource);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for shared resource %s", sharedResource.getId());
                        sharedResourcePurge.run();
                    }
                }

                // then pre-populate all purgeables so purge manager knows what's downloaded
                // along with their sizes and last access times

                // Load all collections and update their purgable sizes to add to the 'comparables' list
                collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);
                if (collections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", collections.size());
                    for (FilteredCollection collection : collections) {
                        updatePurgeableSize(collection);
                    }
                }
                // Load all articles and update their purgable sizes to add to the 'comparables' list
                articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
                if (articles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());
                    for (Article article : articles) {
                        updatePurgeableSize(article);
                    }
                }
                // Load all dynamicBanners and update their purgable sizes to add to the 'comparables' list
                dynamicBanners = _databaseUtils.getPurgeableDynamicBanners("lastAccessedTime", true);
                if (dynamicBanners != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d", dynamicBanners.size());
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        updatePurgeableSize(dynamicBanner);
                    }
                }
                // Load all shared resources and update their purgable sizes to add to the 'comparables' list
                sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);
                if (sharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", sharedResources.size());
                    for (SharedResource sharedResource : sharedResources) {
                        updatePurgeableSize(sharedResource);
                    }
                }

                // Get all collections with a pinned state other than PinState.NONE
                collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", collections.size());

                // Loop over these collections
                for (FilteredCollection collection : collections) {
                    // Double check that the pin flags aren't set
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        // Register purge blocker on every collection, with the pinning flag on
                        registerPurgeBlocker(collection, collection, true);

                        DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s", collection.getId());

                        // Get all the contentElements in this collection
                        final List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
                        for (final ISignalingPagedChunk chunk : chunks) {
                            final List<CollectionElement> collectionElements = chunk.getElementsClone();
                            for (final CollectionElement collectionElement : collectionElements) {
                                final ContentElement contentElement = collectionElement.getContentElement();

                                // Only dynamic content elements are re-pinned. The collection
                                // object is the blocker, so that same object must be passed to
                                // unregisterPurgeBlocker to release these pins.
                                if (!(contentElement instanceof DynamicContent)) {
                                    continue;
                                }
                                // Because the blocker is pinning and the purgeable is dynamic
                                // content, the registration below also pins the shared resources
                                // this content uses.
                                final DynamicContent dynamicContent = (DynamicContent) contentElement;

                                // Re-pin the dynamic content on behalf of its pinned collection
                                registerPurgeBlocker(dynamicContent, collection, true);

                            }
                        }
                    }
                }

                // Startup reconciliation is done, allow purges again
                removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Adds a manager-wide blocker that stops _purgeRunnable from purging. The same object, matched
     * by equals and hashCode, must later be passed to removePurgeOperationBlocker.
     */
    public void addPurgeOperationBlocker(Object blocker) {
        synchronized (_purgePreventers) {
            _purgePreventers.add(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE,
                     "Added a purge Operation blocker. Purge Operations should not be created until "
                         + "all blockers are removed. Blocker: %s, New blocker count: %d",
                     blocker.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * Removing an object that was never added changes nothing, but it still logs and re-checks.
     */
    public void removePurgeOperationBlocker(Object blocker) {
        synchronized (_purgePreventers) {
            _purgePreventers.remove(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. Purge Operations "
                     + "should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
                     blocker.getClass().getSimpleName(), _purgePreventers.size());
            // check to initiate purge is now needed since we may have been waiting on this blocker
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * The flag lets the next check schedule a purge even when _bytesConsumed is under the upper
     * threshold. It also keeps the purge loop going until the queue is empty.
     */
    public synchronized void onDiskFullFailure() {
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        _receivedDiskFullFailure.set(true);
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Schedules _purgeRunnable only when all three conditions hold: no manager blocker, usage
     * above the upper threshold or a disk-full report, and no run already pending. For example,
     * with the default threshold and 786432001 bytes used, one run is scheduled; a second call
     * before that run starts finds _purgeNeeded already true and does nothing. Holding the
     * blockers lock keeps add and remove from interleaving with this test.
     */
    private void initiatePurgeCheckIfNeeded() {
        synchronized (_purgePreventers) {
            if (_purgePreventers.isEmpty()
                    && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get())
                    && !_purgeNeeded.getAndSet(true)) {
                _executor.execute(_purgeRunnable);
            }
        }
    }

    /**
     * Keeps a purgeable from being purged while the blocker object is registered on it. A pinning
     * blocker also makes its size count as zero. The blocker must be unregistered with the same
     * object and the same isPinnedBlocker value, because pinning and non-pinning blockers live in
     * separate sets.
     */
    public synchronized void registerPurgeBlocker(final Purgeable purgeable, final Object blocker, final boolean isPinnedBlocker) {
        PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);
        // Such an entry's size is counted at once. It enters the queue only when
        // unregisterPurgeBlocker removes its last blocker.
        if (purgeComparable == null) {
            // a purgeable that is not yet known; it stays out of the purge queue while blocked
            purgeComparable = createPurgeComparable(purgeable);
        } else {
            // take it out of the purge queue while it is blocked
            _purgeQueue.remove(purgeComparable);
        }

        purgeComparable.addPurgeBlocker(blocker, isPinnedBlocker);
        DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
            purgeComparable.getPurgeBlockerByNonPinningCount(),
            purgeComparable.getPurgeBlockerByPinningCount(),
            isPinnedBlocker,
            purgeable.getClass().getSimpleName(), purgeable.getId(), blocker.getClass().getSimpleName());

        // attempt to cancel the existing purge, if the operation is currently purging the
        // same purgeable that is about to be blocked against purge
        if (_purgeOperation != null && _purgeOperation.getPurgeable() == purgeable) {
            // The match above uses reference identity (==), so only the same purgeable instance
            // cancels the running operation.
            _purgeOperation.cancel();
        }

        // if the purgeable registering the blocker is dynamicContent, going to update the
        // sharedResource blockers at this point
        if ((purgeable instanceof DynamicContent) && isPinnedBlocker) {
            // This runs while the manager monitor is held. Its own registerPurgeBlocker calls
            // re-enter the same monitor, which Java allows for the owning thread.
            updateSharedResourcePurgeBlockers((DynamicContent) purgeable, purgeComparable);
        }
        // Only the first pin changes the counted size, because updateSize then returns the
        // negative of the previous size. For example, a 5000-byte purgeable lowers _bytesConsumed
        // by 5000. Later pins find a count above one and skip this.
        if (isPinnedBlocker && purgeComparable.getPurgeBlockerByPinningCount() == 1) {
            // Once purge blocked by pin, the purgeable no longer counts towards _bytesConsumed,
            // so its size has to be subtracted
            updatePurgeableSize(purgeable);
        }
    }

    /**
     * Reverses registerPurgeBlocker for one blocker. When the purgeable is unknown, or the blocker
     * is not in the matching set, only a warning is logged. allowLastAccessedTimeUpdate lets a
     * caller release a blocker without counting it as an access.
     */
    public synchronized void unregisterPurgeBlocker(final Purgeable purgeable, final Object blocker,
            final boolean isPinnedBlocker, final boolean allowLastAccessedTimeUpdate) {
        if (_purgeablesOnDisk.get(purgeable) == null) {
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers "
                    + "previously registered for purgeable %s", blocker, purgeable.getId());
        } else {
            final PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);

            if (purgeComparable != null && purgeComparable.removePurgeBlocker(blocker, isPinnedBlocker)) {

                DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                        purgeComparable.getPurgeBlockerByNonPinningCount(), purgeComparable.getPurgeBlockerByPinningCount(), isPinnedBlocker,
                        purgeable.getClass().getSimpleName(), purgeable.getId(), blocker.getClass().getSimpleName());

                // When dynamic content is unpinned, updateSharedResourcePurgeBlockers releases the
                // pins it placed on its shared resources. They are kept if another pinning blocker
                // still remains on the content.
                if ((purgeable instanceof DynamicContent) && isPinnedBlocker) {
                    updateSharedResourcePurgeBlockers((DynamicContent) purgeable, purgeComparable);
                }

                // update the last accessed time in database, only if all non-pinning purge blockers are cleared and
                // caller has allowed us to perform the update
                if (allowLastAccessedTimeUpdate && !isPinnedBlocker && !purgeComparable.isPurgeBlockedByNonPinning()) {
                    // the database update runs on the background executor
                    purgeComparable.updateLastAccessedTime();
                }

                // if we removed the last purge blocker
                if (!purgeComparable.isPurgeBlocked()) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());

                    // Now, re-add our purgable so it is properly ordered and available for purging in purge queue
                    _purgeQueue.add(purgeComparable);

                    // An unpinned purgeable counts towards the consumed bytes again, so recompute its size;
                    // otherwise just check whether a purge is needed
                    if (isPinnedBlocker) {
                        // updatePurgeableSize measures the directories again, adds the difference
                        // back to _bytesConsumed and runs the purge check itself, so both branches
                        // end with a check.
                        updatePurgeableSize(purgeable);
                    } else {
                        initiatePurgeCheckIfNeeded();
                    }
                }
            } else {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. "
                    + "This purge blocker was not previously registered for purgeable %s", blocker, purgeable.getId());
            }
        }
    }

    /**
     * Updates the pinning purge blockers of the shared resources used by the given dynamic content.
     */
    public synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent) {
        if (dynamicContent == null) {
            throw new IllegalArgumentException("DynamicContent must not be null");
        }

        // Unknown content gets a comparable, which adds its size to _bytesConsumed but does not
        // put it in the purge queue.
        PurgeComparable purgeComparable = _purgeablesOnDisk.get(dynamicContent);
        if (purgeComparable == null) {
            purgeComparable = createPurgeComparable(dynamicContent);
        }
        updateSharedResourcePurgeBlockers(dynamicContent, purgeComparable);
    }

    /**
     * Reconciles the pins this dynamic content holds on shared resources with its current list of
     * shared resources. Pinned content pins the current version of each listed resource and
     * watches the reference for version changes. Unpinned content releases its pins. Resources
     * pinned earlier but no longer listed are released, and finally the new list is stored in
     * _pinnedSharedResources. With neither downloaded shared-resource objects nor a manifest,
     * nothing changes, including the stored list.
     */
    private synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent, final PurgeComparable purgeComparable) {
        Collection<DynamicContentSharedResource> dynamicContentSharedResources = null;
        // Downloaded shared-resource objects take precedence; otherwise the references listed in
        // the manifest are used.
        if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            dynamicContentSharedResources = dynamicContent.getSharedResources();
        } else {
            final ManifestJsonDescriptor jsonDescriptor = dynamicContent.getManifestJson();
            if (jsonDescriptor == null) {
                // since we haven't downloaded the manifest yet, don't need to mess with things yet
                dynamicContentSharedResources = null;
            } else {
                dynamicContentSharedResources = jsonDescriptor.sharedResourcesMap.values();
            }
        }

        if (dynamicContentSharedResources != null) {
            // A missing entry means this content has not pinned anything yet.
            List<SharedResource> oldPinnedSharedResources = _pinnedSharedResources.get(dynamicContent);
            if (oldPinnedSharedResources == null) {
                oldPinnedSharedResources = new ArrayList<SharedResource>();
            }
            final List<SharedResource> newPinnedSharedResources = new ArrayList<SharedResource>();

            for (final DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                final UnversionedReference<SharedResource> ref = dynamicContentSharedResource.getSharedResource();
                // getCurrent() resolves the reference to its present version, so a pin lands on
                // the version that is current at this call. The handler below re-runs this method
                // when that version changes.
                final SharedResource sharedResource = ref.getCurrent();
                final PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);

                if (purgeComparable.isPurgeBlockedByPinning()) {
                    // the dynamicContent is pinned, so pin the current version of the shared resource
                    // too and watch for version changes so the pin can move to the new version

                    // set the purgeBlocker on the shared resource, with the pin flag value TRUE
                    registerPurgeBlocker(sharedResource, dynamicContent, true);
                    // The dynamic content itself is the blocker. Each content therefore pins a
                    // given shared resource once however often this runs, and its pin can be
                    // removed without touching pins held by other content.
                    newPinnedSharedResources.add(sharedResource);

                    // Reacts only to "currentVersion" changes, under the PurgeManager monitor.
                    // It detaches itself from both the signal and _sharedResourceUpdateHandlers;
                    // while the content is still pinned, it then recomputes the whole set.
                    final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> versionHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
                        @Override
                        public void onDispatch(final List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
                            for (final PropertyChange<UnversionedReference<SharedResource>> change : changes) {
                                synchronized (PurgeManager.this) {
                                    // Other property changes are ignored. The handler detaches
                                    // itself before the update runs. The reference then resolves
                                    // to the new version, which is not in the stored list, so the
                                    // update attaches a fresh handler to it and releases the old
                                    // version's pin.
                                    if ("currentVersion".equals(change.getPropertyName())) {
                                        if (purgeComparable.isPurgeBlockedByPinning()) {
                                            // still pinned: re-calling updateSharedResourcePurgeBlockers() pins the
                                            // new version and stops pinning the old version
                                            DpsLog.d(DpsLogCategory.FILE_PURGE, "Shared resource version changed on \"%s\". Updating shared resources for dynamicContent \"%s\"",
                                                    ref.getEntityId(), dynamicContent.getId());
                                            ref.getChangedSignal().remove(this);
                                            _sharedResourceUpdateHandlers.remove(this);
                                            PurgeManager.this.updateSharedResourcePurgeBlockers(dynamicContent);
                                        } else {
                                            // the dynamic content is no longer pinned, so stop listening
                                            DpsLog.d(DpsLogCategory.FILE_PURGE, "Shared resource version changed. However, dynamicContent \"%s\" is no longer pinned. We will stop watching for version changes on shared resource \"%s\".",
                                                    dynamicContent.getId(), ref.getEntityId());
                                            ref.getChangedSignal().remove(this);
                                            _sharedResourceUpdateHandlers.remove(this);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // A handler object is built on every pass, but it is attached only for a
                    // resource this content had not already pinned. Repeated updates therefore do
                    // not stack handlers on one reference.
                    if (!oldPinnedSharedResources.contains(sharedResource)) {
                        _sharedResourceUpdateHandlers.add(versionHandler);

                        ref.getChangedSignal().add(versionHandler);
                    }
                } else {
                    // the dynamicContent is no longer pinned, so remove its pin from the shared resource
                    if (sharedResourceComparable != null && sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent)) {
                        unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                        oldPinnedSharedResources.remove(sharedResource);
                    }
                }
            }

            // Example: if the old list held versions A and B and the content now lists only A, B
            // is absent from the new list and its pin is removed here.
            for (final SharedResource oldPinnedSharedResource : oldPinnedSharedResources) {
                if (!newPinnedSharedResources.contains(oldPinnedSharedResource)) {
                    // then the shared resource was previously pinned, but is no longer included
                    // in this version of the dynamic content
                    unregisterPurgeBlocker(oldPinnedSharedResource, dynamicContent, true, false);
                    DpsLog.d(DpsLogCategory.FILE_PURGE, "Detected that a version of a shared resources is no longer on dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".",
                             dynamicContent.getId(), oldPinnedSharedResource.getId());
                }
            }

            // update the known list of pinned shared resources for this dynamic content
            _pinnedSharedResources.put(dynamicContent, newPinnedSharedResources);
        }
    }

    /**
     * Re-measures a purgeable's directories, applies the change to _bytesConsumed and then checks
     * whether a purge is due. A purgeable seen for the first time is measured on creation and put
     * straight into the queue. For example, an entry last measured at 10000 bytes that now
     * measures 4000 returns -6000, and the total drops by that amount.
     */
    public synchronized void updatePurgeableSize(final Purgeable purgeable) {
        PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);
        if (purgeComparable == null) {
            purgeComparable = createPurgeComparable(purgeable);
            _purgeQueue.add(purgeComparable);
        } else {
            final long diff = purgeComparable.updateSize();
            // The total is clamped so it never goes below zero.
            if (_bytesConsumed.addAndGet(diff) < 0) {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }
        }
        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Records an access at once through the purgeable, using the given key, on the calling thread.
     * The no-argument PurgeComparable variant instead persists the time later on the executor. An
     * unknown purgeable is created and queued first.
     */
    public synchronized void updateLastAccessedTime(final Purgeable purgeable, final ModificationKey key) {
        PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);
        if (purgeComparable == null) {
            purgeComparable = createPurgeComparable(purgeable);
            _purgeQueue.add(purgeComparable);
        }
        purgeComparable.updateLastAccessedTime(key);
    }

    /**
     * Registers a new comparable and adds its freshly measured size to _bytesConsumed. Each caller
     * decides whether it also enters the queue. All callers hold the manager monitor.
     */
    private PurgeComparable createPurgeComparable(final Purgeable purgeable) {
        final PurgeComparable purgeComparable = new PurgeComparable(purgeable);
        _purgeablesOnDisk.put(purgeable, purgeComparable);
        _bytesConsumed.addAndGet(purgeComparable.getPurgeableSize());
        return purgeComparable;
    }

    /**
     * Runs one purge pass on the executor. synchronized (this) locks this Runnable, so passes
     * never overlap. The manager monitor is held only briefly, so blockers can be registered
     * during a long purge.
     */
    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                synchronized (PurgeManager.this._purgePreventers) {
                    // If a blocker appeared after scheduling, the pending flag is cleared and the
                    // pass ends. Removing that blocker later calls initiatePurgeCheckIfNeeded,
                    // which can schedule a new pass.
                    if (!_purgePreventers.isEmpty()) {
                        PurgeManager.this._purgeNeeded.set(false);
                        return;
                    }
                }

                // Consuming the flag here lets a new check schedule another pass while this one
                // runs, and that pass waits on this Runnable's lock. The thresholds are tested
                // again because an earlier pass may already have brought usage down.
                if (_purgeNeeded.getAndSet(false)) {
                    if (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) {
                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
                                _bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(), _purgeQueue.size());

                        // purge until the lower threshold has been met (and no disk full failure is
                        // pending) or no purge candidates remain
                        while ((_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get()) && !PurgeManager.this._purgeQueue.isEmpty()) {
                            PurgeComparable purgeCandidate = null;
                            synchronized (PurgeManager.this) {
                                purgeCandidate = PurgeManager.this._purgeQueue.poll();
                            }
                            if (purgeCandidate != null) {
                                try {
                                    // The operation is created outside the manager monitor and
                                    // then published under it, so registerPurgeBlocker can find
                                    // and cancel it.
                                    final AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(purgeCandidate.purgeable);
                                    synchronized (PurgeManager.this) {
                                        PurgeManager.this._purgeOperation = purgeOperation;
                                    }

                                    // If the candidate became blocked while the operation was being
                                    // created, cancel the operation instead of running it
                                    if (purgeCandidate.isPurgeBlocked()) {
                                        PurgeManager.this._purgeOperation.cancel();
                                    } else {
                                        PurgeManager.this._purgeOperation.run();
                                        // FAILED only logs. COMPLETED also drops the purgeable
                                        // from _purgeablesOnDisk, so a later size or access update
                                        // creates a new comparable for it. Any other state just
                                        // logs. In every case the operation's reported bytes are
                                        // then subtracted below.
                                        switch (PurgeManager.this._purgeOperation.getState()) {
                                            case FAILED:
                                                DpsLog.e(DpsLogCategory.FILE_PURGE, PurgeManager.this._purgeOperation.getThrowable(), "Failure while purging %s", purgeCandidate.purgeable.getId());
                                                break;
                                            case COMPLETED:
                                                // The purgeable is no longer on disk
                                                synchronized (PurgeManager.this) {
                                                    PurgeManager.this._purgeablesOnDisk.remove(purgeCandidate.purgeable);
                                                }
                                                // No break, fall through to default
                                            default:
                                                DpsLog.d(DpsLogCategory.FILE_PURGE, "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d",
                                                         purgeCandidate.purgeable.getId(), PurgeManager.this._purgeOperation.getState(), purgeCandidate.purgeable.getLocalStorageId(),
                                                         PurgeManager.this._purgeOperation.getBytesPurged());
                                        }

                                        // subtract the bytes freed by the operation from the consumed total
                                        if (_bytesConsumed.addAndGet(-PurgeManager.this._purgeOperation.getBytesPurged()) < 0) {
                                            DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                                            _bytesConsumed.set(0);
                                        }
                                    }
                                } finally {
                                    // always clear the current operation, whether it ran, was cancelled or failed
                                    synchronized (PurgeManager.this) {
                                        PurgeManager.this._purgeOperation = null;
                                    }
                                }
                            }
                        } // end while loop

                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
                        // Clearing the flag only here is what keeps the loop running until the
                        // queue empties. A pass that returns early because of a blocker leaves the
                        // flag set for the next check.
                        PurgeManager.this._receivedDiskFullFailure.set(false);
                    }
                }
            }
        }
    };

    /**
     * Per-purgeable bookkeeping for the purge queue: measured size, last access time and the
     * blocker sets. Its synchronized methods lock the comparable rather than the manager, so
     * _purgeRunnable can call isPurgeBlocked without the manager monitor.
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {
        /**
         * Size from the last updateSize call; zero while any pin exists.
         */
        private long _sizeInBytes = 0;
        /**
         * Non-pinning and pinning blockers are kept apart so releasing a pin can be told from
         * ordinary release, and only pins zero the counted size.
         */
        private final Set<Object> _purgeBlockers = new HashSet<Object>();
        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        public final Purgeable purgeable;
        /**
         * Drives queue ordering and is the value the executor persists. It is atomic because the
         * executor thread reads it.
         */
        private AtomicLong _lastAccessedTime;

        /**
         * The purgeable's subdirectories, named by its local storage id, under the external files
         * and cache directories. updateSize sums both.
         */
        private final File _fileDir;
        private final File _cacheDir;

        // Persists the last accessed time of this purgeable; run on the PurgeManager executor
        private final Runnable _updateTimeOperationRunnable = new Runnable() {
            // Held per comparable, so an execution that arrives while another is running returns
            // without writing.
            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                // Skip if an update is already running for this comparable
                if (!_isUpdatingAccessedTime.getAndSet(true)) {
                    try {
                        final UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(
                            purgeable, _lastAccessedTime.get());
                        operation.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };

        /**
         * The directories are measured here, so _sizeInBytes starts at the full size before any
         * blocker exists. A pin added later takes effect only when updateSize runs again.
         */
        public PurgeComparable(final Purgeable purgeable) {
            this.purgeable = purgeable;
            this._lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());
            this._fileDir = new File(_filesDir, purgeable.getLocalStorageId());
            this._cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());

            updateSize();
        }

        /**
         * Sets the time to now and leaves the database write to the executor, so the caller does
         * not wait for it.
         */
        public void updateLastAccessedTime() {
            _lastAccessedTime.set(System.currentTimeMillis());
            _executor.execute(_updateTimeOperationRunnable);
        }

        public void updateLastAccessedTime(final ModificationKey key) {
            final long lastAccessedTime = System.currentTimeMillis();
            _lastAccessedTime.set(lastAccessedTime);
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", purgeable.getClass().getSimpleName(), lastAccessedTime, purgeable.getId());
            purgeable.setLastAccessedTime(key, lastAccessedTime);
        }

        public synchronized boolean isPurgeBlocked() {
            return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByNonPinning() {
            return !_purgeBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByPinning(final Object blocker) {
            return _purgePinBlockers.contains(blocker);
        }

        public synchronized int getPurgeBlockerByPinningCount() {
            return _purgePinBlockers.size();
        }

        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        /**
         * Sets ignore duplicates, so registering the same blocker twice needs only one removal.
         */
        public synchronized void addPurgeBlocker(final Object blocker, final boolean isPinned) {
            if (isPinned) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * Returns false when the blocker is not in the chosen set, which unregisterPurgeBlocker
         * reports as a warning.
         */
        public synchronized boolean removePurgeBlocker(final Object blocker, final boolean isPinned) {
            return isPinned ? _purgePinBlockers.remove(blocker) : _purgeBlockers.remove(blocker);
        }

        /**
         * Returns the change from the previous measurement so callers can adjust _bytesConsumed
         * incrementally. While any pin exists, the new size is taken as 0 without reading the
         * disk. For example, a 5000-byte entry returns -5000 once pinned, and +5000 after
         * unpinning if its files are unchanged.
         */
        public synchronized long updateSize() {
            long fileDirSize = 0;
            long cacheDirSize = 0;
            if (_purgePinBlockers.isEmpty()) {
                fileDirSize = _fileUtils.getDirectorySize(_fileDir);
                cacheDirSize = _fileUtils.getDirectorySize(_cacheDir);
            }
            final long sizeInBytes = fileDirSize + cacheDirSize;
            final long diff = sizeInBytes - _sizeInBytes;
            _sizeInBytes = sizeInBytes;
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s", !_purgePinBlockers.isEmpty(), cacheDirSize, fileDirSize, _sizeInBytes, purgeable.getId());
            return diff;
        }

        public long getPurgeableSize() {
            return this._sizeInBytes;
        }

        /**
         * Puts unblocked entries before blocked ones and, among unblocked entries, earlier access
         * first, so the queue head is the least recently used candidate. Trace: unblocked entries
         * accessed at 100 and 200 give -1 for the first, so it is polled first. If only the
         * argument is blocked, neither inner branch runs and the initial -1 is returned.
         */
        @Override
        public int compareTo(final PurgeComparable another) {
            int ret = -1;
            if (another == null) {
                // a null comparable always sorts after this one
                ret = -1;
            } else {
                final boolean meBlocked = isPurgeBlocked();
                final boolean anotherBlocked = another.isPurgeBlocked();
                if (meBlocked && anotherBlocked) {
                    // if both are blocked (regardless of pinning or not) return 0 so they are equal
                    ret = 0;
                } else if (meBlocked || !anotherBlocked) {
                    if (meBlocked && !anotherBlocked) {
                        // a blocked purgeable always sorts after an unblocked one
                        ret = +1;
                    } else if (this._lastAccessedTime.get() == another._lastAccessedTime.get())
                        // neither is blocked: the least recently accessed one sorts first
                        ret = 0;
                    else if (this._lastAccessedTime.get() >= another._lastAccessedTime.get())
                        ret = +1;
                    else
                        ret = -1;
                }
            }
            return ret;
        }
    }
}
