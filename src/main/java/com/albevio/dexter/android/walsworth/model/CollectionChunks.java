/*
 * Keeps the ordered list of paged chunks that hold one collection's loaded elements. The list is
 * loaded lazily from the database, receives chunks fetched from the delivery service or rebuilt
 * from the local cache, and stitches neighbouring chunks together when their sort values overlap.
 * Chunks are ordered by the sort value of their first element, every change to the list happens
 * under _chunksLock, and additions, removals and merges are announced on three signals. Merging
 * has two phases: mergeChunkIfOverlapped rewrites element lists and records the absorbed chunk on
 * the updater, and handleUpdate then signals the merge, drops that chunk and deletes it from
 * storage.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAt;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CollectionChunks implements IChunkList, Serializable {
    /**
     * writeObject also writes this value as a leading long, and readObject reads it back and
     * discards it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The injected fields are package-private so the inject adapter can assign them. They stay
     * null until injectMembers runs, so the factory, HTTP and database calls below need injection
     * to have happened first.
     */
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;
    @Inject DatabaseUtils _databaseUtils;
    @Inject CollectionDependencyHelper _helper;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject ExceptionUtils _exceptionUtils;
    /**
     * This field is static because the three signal fields below are built in field initializers,
     * which run before any instance injection could set an instance field.
     */
    @Inject static SignalFactory _signalFactory;

    /**
     * Only _collectionId is serialized. After deserialization _collection is null, and
     * getCollection reloads it from the database by this id.
     */
    private String _collectionId = null;
    private Collection _collection = null;

    /**
     * This is the live sorted list. It is guarded by _chunksLock, and the first call to
     * getChunksInternal fills it from the database.
     */
    private final LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<>();
    private final Object _chunksLock = new Object();
    /**
     * The flag is set once, on the first getChunksInternal call, so the database query runs at
     * most once per instance and is not retried if it fails.
     */
    private final AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);

    /**
     * These signals are created by the static factory while the instance is being constructed,
     * which is why the static injection must already have run.
     */
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = _signalFactory.createSignal();

    /**
     * The id is kept next to the object so the collection can still be found after
     * deserialization, when only the id comes back.
     */
    public CollectionChunks(Collection collection) {
        _collection = collection;
        _collectionId = collection.getId();
    }

    /**
     * The entity factory builds the chunk with this list as its owner. addChunkSorted then loads
     * the stored chunks if needed, inserts the new chunk in sort order and dispatches the
     * chunk-added signal.
     */
    public PagedChunk createPagedChunk(ElementsDescriptor desc) {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * This does the same as the descriptor overload but starts from elements that already exist.
     */
    public PagedChunk createPagedChunk(List<CollectionElement> elements){
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * The list is loaded lazily under _chunksLock, then PagedChunk.DATABASE_LOCK, always taken in
     * that order. Stored chunks for this collection are queried by ascending id and each is passed
     * through addChunkSorted, so the list ends up in sort-value order, not id order. Each loaded
     * chunk also fires chunk-added. The list itself is returned, not a copy, so callers must hold
     * _chunksLock while they iterate over it.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal() {
        synchronized(_chunksLock) {
            // getAndSet is done before the query, so a failed query leaves the list empty for
            // good, and concurrent callers wait on the lock and never run the query twice.
            if (!_hasLoadedChunks.getAndSet(true)) {
                Collection collection = getCollection();
                synchronized(PagedChunk.DATABASE_LOCK) {
                    try {
                        List<PagedChunk> chunks = PagedChunk.getDao()
                                .queryBuilder()
                                .orderBy("id", true)
                                .where()
                                .eq("collectionId", collection)
                                .query();
                        if (chunks != null) {
                            for (PagedChunk chunk : chunks) {
                                // The two-argument overload is used because the one-argument form
                                // calls getChunksInternal again. Re-entering _chunksLock inside
                                // addChunkSorted is allowed because Java monitors are reentrant.
                                addChunkSorted(chunk, _chunks);
                            }
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
                    }
                }
            }
        }
        return _chunks;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // The loaded list is copied while the lock is held, so callers get a snapshot they can
        // iterate without locking, and later inserts or merges do not show up in it.
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized(_chunksLock) {
            return new ArrayList<>(chunks);
        }
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
    	synchronized(_chunksLock){
	        ISignalingPagedChunk chunk = null;
	        Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();
	        while (iterator.hasNext()) {
	        	chunk = iterator.next();
	            if (chunk.getPrevPage() == null) 
	               return chunk; 
	        }	 
	        return null;
    	}
    }

    /**
     * Double-checked lazy load under Collection.DATABASE_LOCK. If it throws SQLException, the
     * error is logged, null is returned, and the next call tries the load again.
     */
    public Collection getCollection() {
        if (_collection == null) {
            synchronized(Collection.DATABASE_LOCK) {
                if (_collection == null) {
                    try {
                        _collection = Collection.getDao().queryForId(_collectionId);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId);
                    }
                }
            }
        }
        return _collection;
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        ISignalingPagedChunk chunk = null;

        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type) {
            chunk = findChunk(loadAtTarget.target);
            if (chunk == null) {
                EntityType type = EntityType.parse(loadAtTarget.target.type.name);
                String findElementPath = _httpUtils.createFindElementHref(getCollection(), type, loadAtTarget.target.name);
                ElementsDescriptor elementsDescriptor = findElement(findElementPath, this.getCollection());
                if (elementsDescriptor != null) {
                    chunk = createPagedChunk(elementsDescriptor);
                }
            }
        } else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type) {
            EntityType type = EntityType.parse(loadAtTarget.target.type.name);
            // Unlike the find-element path, this entity path is built from the configured segment
            // name and not from the owning collection.
            String entityPath = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name, _settingsService.getSegmentName());

            ContentDescriptor contentDescriptor = getEntity(entityPath, loadAtTarget);
            if (contentDescriptor != null) {
                chunk = createPagedChunk(contentDescriptor);
            }
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type) {
            chunk = loadFromLocalCache(loadAtTarget);
        }

        return chunk;
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
        ISignalingPagedChunk.LoadMoreOption loadOption    = chunkUpdater.loadOption;
        ISignalingPagedChunk   thisChunk     = chunkUpdater.thisChunk;
        ISignalingPagedChunk   prevChunk     = null;
        ISignalingPagedChunk   currChunk     = null;
        ISignalingPagedChunk   nextChunk     = null;
        ListIterator<ISignalingPagedChunk> listIt;

        // find chunk before and after our core chunk
        synchronized(_chunksLock){
            // This first pass finds neighbours by identity. For PREV and NEXT the neighbours come
            // from this pass, and for INIT they are recomputed below.
            boolean currChunkIsThisChunk = false;
            listIt = _chunks.listIterator();
            while (listIt.hasNext()) {
                prevChunk = currChunk;
                currChunk = listIt.next();
                if (currChunk == thisChunk) {
                    currChunkIsThisChunk = true;
                    if (listIt.hasNext()) {
                        nextChunk = listIt.next();
                    }
                    break;
                }
            }

            if (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption) {
                if (currChunkIsThisChunk) {
                    // thisChunk is removed from _chunks directly, so no chunk-removed signal
                    // fires. It is then re-inserted by sort value, because loading may have
                    // changed its first element, and that re-add dispatches chunk-added.
                    _chunks.remove(thisChunk);
                    addChunkSorted(thisChunk);
                    // currChunk is reset so that prevChunk ends up null when thisChunk is
                    // re-inserted at index 0.
                    currChunk = null;
                    listIt = _chunks.listIterator();
                    while(listIt.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = listIt.next();
                        if (currChunk == thisChunk) {
                            if (listIt.hasNext()) {
                                nextChunk = listIt.next();
                            } else {
                                // nextChunk has to be cleared here because it may still hold the
                                // neighbour found by the first pass.
                                nextChunk = null;
                            }
                            break;
                        }
                    }
                } else {
                    // thisChunk is not in the list, so its neighbours are found by sort value
                    // alone, and nextChunk is the first chunk whose first sort value is greater; a
                    // chunk with no sort value (from the local cache) is passed over. getFirst()
                    // throws on an empty chunk, so every chunk here needs at least one element.
                    String sortValueForCoreChunk = thisChunk.getElements().getFirst().getSortValue();
                    String sortValueForCurrentChunk;

                    prevChunk = null;
                    listIt = _chunks.listIterator();
                    while (listIt.hasNext()) {
                        currChunk = listIt.next();
                        sortValueForCurrentChunk = currChunk.getElements().getFirst().getSortValue();
                        if (sortValueForCurrentChunk != null && sortValueForCurrentChunk.compareTo(sortValueForCoreChunk) > 0) {
                            nextChunk = currChunk;
                            break;
                        }
                        prevChunk = currChunk;
                    }
                }
            }

            // The backward merge happens when the previous chunk's last value is at least
            // thisChunk's first. For example, previous [a,b,c] and this [c,d,e] give "c" >= "c",
            // so the previous chunk is folded into thisChunk. A previous chunk whose last sort
            // value is null, such as one from the local cache, is never merged.
            if (prevChunk != null && (ISignalingPagedChunk.LoadMoreOption.PREV == loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)) {
                String sortValueForPrevChunk = prevChunk.getElements().getLast().getSortValue();
                String sortValueForCoreChunk = thisChunk.getElements().getFirst().getSortValue();

                if (sortValueForPrevChunk != null && sortValueForPrevChunk.compareTo(sortValueForCoreChunk) >= 0) {
                    mergePreviousChunkIntoNextChunk((PagedChunk) prevChunk, (PagedChunk) thisChunk, chunkUpdater);
                }
            }

            // The forward merge happens when the next chunk's first value is at most thisChunk's
            // last. For example, this [a,b,c] and next [c,d] give "c" <= "c", so the next chunk is
            // folded into thisChunk.
            if (nextChunk != null && (ISignalingPagedChunk.LoadMoreOption.NEXT == loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)) {
                String sortValueForNextChunk = nextChunk.getElements().getFirst().getSortValue();
                String sortValueForCoreChunk = thisChunk.getElements().getLast().getSortValue();

                if (sortValueForNextChunk != null && sortValueForNextChunk.compareTo(sortValueForCoreChunk) <= 0) {
                    mergeNextChunkIntoPreviousChunk((PagedChunk) nextChunk, (PagedChunk) thisChunk, chunkUpdater);
                }
            }
        }
    }

	@Override
    public void handleUpdate(PagedChunkUpdater updater) {
        if (ISignalingPagedChunk.LoadMoreOption.INIT == updater.loadOption) {
            addChunkSorted(updater.thisChunk);
        }

        if (updater.prevChunkMerged != null) {
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.prevChunkMerged, updater.thisChunk, this));
            removeChunk(updater.prevChunkMerged);
            try {
                ((PagedChunk)updater.prevChunkMerged).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.prevChunkMerged.getId());
            }
        }

        if (updater.nextChunkMerged != null) {
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.nextChunkMerged, updater.thisChunk, this));
            removeChunk(updater.nextChunkMerged);
            try {
                ((PagedChunk)updater.nextChunkMerged).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.nextChunkMerged.getId());
            }
        }
    }

    // previousChunk is a lower page than nextChunk, previousChunk will be merged into nextChunk
    private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk, PagedChunkUpdater status) {
            DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);

            synchronized(_chunksLock){
                boolean stitchElementFound = false;
                String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
                LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
                ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
                while (nextElementsIt.hasNext()) {
                    CollectionElement element = nextElementsIt.next();
                    if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
                        // Found the overlap stitch element
                        stitchElementFound = true;
                        break;
                    }
                }

                if (!stitchElementFound) {
                    // Can't find the stitch element, so we can't merge into this chunk
                    return;
                }

                List<CollectionElement> overlappedElementList = new ArrayList<>();
                // reverseIterator so we can delete elements
                while (nextElementsIt.hasPrevious()) {
                    CollectionElement element = nextElementsIt.previous();
                    overlappedElementList.add(element);
                    nextElementsIt.remove();
                }
                _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

                Iterator<CollectionElement> prevElementsIt;
                LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
                // The elements are read from last to first and each is added at the front, which
                // keeps their order: [a,b,c] is added as c, then b, then a, giving a,b,c ahead of
                // the remaining elements.
                prevElementsIt = previousElementList.descendingIterator();
                while (prevElementsIt.hasNext()) {
                    CollectionElement element = prevElementsIt.next();
                    nextElementList.addFirst(element);
                }

                // The chunk id and index are rewritten for every element, including the ones that
                // came from previousChunk, so the stored rows belong to the surviving chunk in
                // merged order.
                int index = 0;
                for (CollectionElement element : nextElementList) {
                    element.setChunkId(nextChunk.getId());
                    element.setIndex(index++);
                }

                nextChunk.updateViewableElementsList();

                // adjust our chunk tokens to virtually merge these two chunks
                nextChunk.setPrevPage(previousChunk.getPrevPage());
                // The absorbed chunk gets "deprecated" page tokens. Its own element list is not
                // cleared, so it still refers to the same element objects, which now carry
                // nextChunk's id.
                previousChunk.setPrevPage("deprecated");
                previousChunk.setNextPage("deprecated");

                // This write happens after the id and index rewrite, so the stored elements match
                // the merged list.
                _databaseUtils.persistCollectionElementsInBatch(nextElementList);
            }

        // This is set only after a successful stitch, and handleUpdate reads it later to remove
        // and delete the absorbed chunk.
        status.prevChunkMerged = previousChunk;
    }

    // nextChunk is a higher page than previousChunk, nextChunk will be merged into previousChunk
    private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk, PagedChunkUpdater status) {
            DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);
            synchronized(_chunksLock){
                boolean stitchElementFound = false;
                String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
                LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
                ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
                while (prevElementsIt.hasNext()) {
                    CollectionElement element = prevElementsIt.next();
                    if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
                        // Found the overlap stitch element
                        stitchElementFound = true;
                        break;
                    }
                }

                if (!stitchElementFound) {
                    // Can't find the stitch element so we can't merge into this chunk
                    return;
                }

                List<CollectionElement> overlappedElementList = new ArrayList<>();
                // remove the stitch element and everything after it
                prevElementsIt.previous(); // last call to next makes us one past
                // Each next() followed by remove() deletes the element just returned, so the tail
                // from the stitch element to the end of the list is removed.
                while (prevElementsIt.hasNext()) {
                    CollectionElement element = prevElementsIt.next();
                    overlappedElementList.add(element);
                    prevElementsIt.remove();
                }
                _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

                LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
                Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
                while (nextElementsIt.hasNext()) {
                    CollectionElement element = nextElementsIt.next();
                    prevElementList.addLast(element);
                }

                // Every element is given previousChunk's id and a fresh index from 0, so the
                // appended elements move to the surviving chunk.
                int index = 0;
                for (CollectionElement element : prevElementList) {
                    element.setChunkId(previousChunk.getId());
                    element.setIndex(index++);
                }

                previousChunk.updateViewableElementsList();

                // adjust our chunk tokens to virtually merge these two chunks
                previousChunk.setNextPage(nextChunk.getNextPage());
                // The absorbed chunk keeps its element list but gets "deprecated" tokens in both
                // directions, and handleUpdate later deletes it from storage.
                nextChunk.setPrevPage("deprecated");
                nextChunk.setNextPage("deprecated");

                _databaseUtils.persistCollectionElementsInBatch(prevElementList);
            }

        status.nextChunkMerged = nextChunk;
    }

    /**
     * The signal is dispatched after the lock is released, and it fires even if the chunk was not
     * in the list, because the result of remove is ignored.
     */
    private void removeChunk(ISignalingPagedChunk chunk) {
    	synchronized(_chunksLock){
    		_chunks.remove(chunk);
    	}
        _chunkRemovedSignal.dispatch(chunk);
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    /**
     * Writes the version as a leading long, then the collection id, and readObject must read them
     * in the same order. Chunks, the collection object and the injected collaborators are not
     * written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeObject(_collectionId);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The stored version is read and discarded, with no comparison against serialVersionUID.
        in.readLong();
        _collectionId = (String)in.readObject();
    }

    private void addChunkSorted(ISignalingPagedChunk newChunk) {
        // Passing through getChunksInternal loads the stored chunks first, so a new chunk is
        // sorted among them and not into an empty list.
        addChunkSorted(newChunk, getChunksInternal());
    }

    /**
     * Places newChunk before the first chunk whose first sort value is greater. A chunk already in
     * the list (by equals) is skipped with no signal. A chunk with the same first sort value and
     * the same size as a listed one counts as present and is not inserted. With an equal first
     * value but a different size, it goes in front of that chunk. If the list is not empty, a
     * chunk with no elements or no first sort value (one loaded from the local cache) goes to
     * index 0, since i is never advanced. Listed chunks like that are not counted.
     */
    private void addChunkSorted(ISignalingPagedChunk newChunk, LinkedList<ISignalingPagedChunk> chunks) {
    	synchronized(_chunksLock){
    		if(chunks.contains(newChunk)){
    			return;
    		}
    		
            if (chunks.isEmpty()) {
                DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
                chunks.add(newChunk);
            }
            else {
            	int i = 0;
            	boolean added=false;
            	LinkedList<CollectionElement> newChunkElements = newChunk.getElements();
            	 // For example, with listed first values [b,d] and a new chunk starting at c: b <
            	 // c moves i to 1, then d > c inserts the new chunk at index 1, giving [b,c,d].
            	 if (!newChunkElements.isEmpty() && newChunkElements.getFirst().getSortValue() != null) {
                     String newSortValue = newChunkElements.getFirst().getSortValue();
                     for(ISignalingPagedChunk chunk : chunks){                     
                    	 LinkedList<CollectionElement> elements = chunk.getElements();
                         if (!elements.isEmpty() && elements.getFirst().getSortValue() != null) {
                             String currentSortValue = elements.getFirst().getSortValue();
                             int val = currentSortValue.compareTo(newSortValue);
                             if (val > 0) {
                                 // Log this before we add, so we get an accurate index
                                 DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
                                 chunks.add(i, newChunk);
                                 added=true;
                                 break;
                             }
                             else if (val < 0) {
                            	 i++;
                             }
                             else if(newChunk.getElements().size() == chunk.getElements().size()){
                            	 DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                            	 added=true;
                            	 break;
                             }
                         }
                     }                  
                 }
            	 // i counts only listed chunks with a smaller first sort value, so a chunk that
            	 // was never placed in the loop is inserted at that count.
            	 if(!added){
            		DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
            		chunks.add(i, newChunk);            		 
            	 }
            }
        }
        // The signal is dispatched outside the lock, and it is also sent when the chunk was judged
        // already present because a listed chunk has the same first value and the same size.
        _chunkAddedSignal.dispatch(newChunk);
    }

    /**
     * Scans every element of every chunk in list order and returns the first chunk that holds an
     * Article for an article target, or a Collection for a view target, with a name equal to the
     * target name. It returns null when nothing matches, and a target with a null name never
     * matches.
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target) {
    	synchronized(_chunksLock){
    		Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();
    		ISignalingPagedChunk chunk;
    		while(iterator.hasNext()) {
    			chunk = iterator.next();
    			LinkedList<CollectionElement> list = chunk.getElements();
    			Iterator<CollectionElement> iterator1 = list.iterator();
    			while(iterator1.hasNext()) {
    				CollectionElement element = iterator1.next();
    				ContentElement<?> content = element.getContentElement();
    				if ((target.type == LoadAt.TargetType.ARTICLE && (content instanceof Article)) ||
    						(target.type == LoadAt.TargetType.VIEW && (content instanceof Collection))) {
    					if (content.getName() != null && content.getName().equals(target.name)) {
    						return chunk;
    					}
    				}
    			}
    		}
    	}
        return null;
    }

    /**
     * Sends a GET to the delivery URL for entityPath, with entitlement headers built from the
     * product ids. Those ids are looked up for article targets and left empty otherwise. A 404
     * raises NOT_FOUND and any other non-success status raises BAD_RESPONSE. A success body is
     * parsed as a collection or an article according to the target class, and an article
     * descriptor also keeps the product ids. IOException is converted by ExceptionUtils, parser
     * errors become PARSE_ERROR, and the body is closed in every case.
     */
    private ContentDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable {

        Request request = null;
        Response response;
        ContentDescriptor contentDesc = null;
        List<String> productIds = new ArrayList<>();

        try {
            // before we make this call, we'll need to be sure we have the proper
            // credentials set in the http client for a content entitlement if necessary
            if (entityTarget.target instanceof LoadAt.ArticleTarget) {
                productIds = _entitlementHelper.getArticleProductIds(entityTarget.target.name);
            }

            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url(_settingsService.createDeliveryUrl(entityPath));
            _entitlementHelper.addGetEntityHeaders(requestBuilder, productIds);

            // The time is recorded before the request is sent and is later passed to the parser
            // together with the server's Date header from the response.
            final long requestTimestampMillis = System.currentTimeMillis();

            request = requestBuilder.build();
            Call call = _httpUtils.getHttpClient().newCall(request);

            response = call.execute();

            ResponseBody body = response.body();
            try {
                if (!response.isSuccessful()) {
                    if (response.code() == 404) {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), request == null ? null : request.url().toString(), response.code());
                    } else {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), request == null ? null : request.url().toString(), response.code());
                    }
                }

                if (entityTarget.target instanceof LoadAt.CollectionTarget) {
                    contentDesc = _entityParser.parseCollection(body.byteStream());
                } else if (entityTarget.target instanceof LoadAt.ArticleTarget) {
                    contentDesc = _entityParser.parseArticle(body.byteStream());
                    contentDesc.productIds = productIds;
                }

                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(contentDesc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(response));
            } finally {
                if (body != null) {
                    body.close();
                }
            }
        } catch (IOException e) {
            throw _exceptionUtils.convertIOException(e);
        } catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                    e, request.url().toString(), -1);
        }

        return contentDesc;
    }

    // this method will close the stream
    private ElementsDescriptor findElement(String elementPath, Collection parentCollection) throws Throwable {
        EntitlementHelper.TokenResponse tokenResponse = null;

        ElementsDescriptor elementsDesc;
        try {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);
            String url = _settingsService.createDeliveryUrl(elementPath);
            tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, parentCollection, VersionedEntityMimeTypes.VIEW_ELEMENTS);
            ResponseBody body = tokenResponse.response.body();
            try {
                if (!tokenResponse.response.isSuccessful()) {
                    if (tokenResponse.response.code() == 404) {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                    } else {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                    }
                }
                elementsDesc = _entityParser.parseElements(body.byteStream());
            }
            finally
            {
                if (body != null) {
                    body.close();
                }
            }
        } catch (IOException e) {
            throw _exceptionUtils.convertIOException(e);
        } catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                    e, tokenResponse.requestUrl, -1);
        }
        return elementsDesc;
    }

    /**
     * Turns a fetched descriptor into a one-element chunk. A collection first has its dependencies
     * updated, where failures are only logged, and then gets a filtered collection. An article
     * gets or creates its Article. Any other descriptor, including null, is logged and null is
     * returned. The element carries the descriptor's sort value, so the chunk sorts among its
     * neighbours and can later be stitched to them by a merge.
     */
    private ISignalingPagedChunk createPagedChunk(ContentDescriptor desc) {
        ContentElement contentElement;
        PagedChunk chunk = null;

        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
        if (desc instanceof CollectionDescriptor) {
            try {
                _helper.updateDependencies((CollectionDescriptor)desc, null, false, true);
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }
            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof ArticleDescriptor) {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor)desc);
        } else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s", desc == null ? null: desc.getClass().getSimpleName());
            return chunk;
        }

        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(),contentElement,0,0,desc.sortValue,null);
        try {
            contentElement.persist();
            // This early write ignores every failure. The chunk is persisted again below, once the
            // chunk id has been set on the element.
            collectionElement.persist();
        }
        catch (Exception e) {}
        collectionElementsAdded.add(collectionElement);

        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // The element was made before its chunk had an id.
        collectionElement.setChunkId(chunk.getId());
        // The chunk is inserted into the list before it is persisted, so the list and its
        // chunk-added signal are updated even if the database write fails.
        addChunkSorted(chunk);

        try {
            chunk.persist();
            collectionElement.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

    /**
     * Builds a one-element chunk from the newest stored article or collection with the target's
     * name. NOT_FOUND is thrown when nothing is stored, and also for other target types, which are
     * logged first. The element has no sort value, so addChunkSorted puts the chunk at the front
     * of a non-empty list, and the overlap checks in mergeChunkIfOverlapped never merge it.
     */
    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable

    {
        ContentElement contentElement = null;

        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        // need to check against database dedupe to find latest dated version of this element
        if (loadAtTarget.target instanceof LoadAt.ArticleTarget) {
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        } else if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        } else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
        }
        if (contentElement == null) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(),contentElement, 0, 0, null, null);
        try {
            collectionElement.persist();
        }
        catch (Exception e) {}
        collectionElementsAdded.add(collectionElement);

        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // The element was made before its chunk had an id.
        collectionElement.setChunkId(chunk.getId());
        addChunkSorted(chunk);

        try {
            chunk.persist();
            collectionElement.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

}
