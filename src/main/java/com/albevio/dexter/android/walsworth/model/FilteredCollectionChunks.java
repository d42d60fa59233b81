/*
 * Mirrors an unfiltered IChunkList as a list of FilteredPagedChunk wrappers that all share one
 * visibility map. The constructor subscribes to the unfiltered list's merged, added and removed
 * signals. The handlers map each event's chunk to the wrapper with the same id and re-dispatch it
 * on this object's own signals. The wrapper list and the two id maps are filled lazily on first
 * access and changed together under the monitor of _filteredChunks. loadAt and
 * mergeChunkIfOverlapped hand the work to the unfiltered list and translate chunks by id in one
 * direction or the other.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilteredCollectionChunks implements IChunkList{
    
    /**
     * Wrappers keyed by id. Every lookup uses the unfiltered chunk's id, so an entry is found only
     * when a wrapper reports the same id as the chunk it wraps.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    /**
     * Original chunks by id, added and removed in step with the wrapper map.
     */
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();
    /**
     * Wrappers in insertion order. This list is also the monitor that guards all three collections
     * and _hasFiltered.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * Handed unchanged to every wrapper, so all wrappers filter against the same map.
     */
    private final Map<String, Boolean> _visibilityMap;
    private final IChunkList _unfilteredList;
    private final SignalFactory _signalFactory;
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;
    /**
     * Set before the initial fill loop, so the nested filterChunks call inside addNewChunk returns
     * at once instead of recursing.
     */
    private boolean _hasFiltered = false;
    
    public FilteredCollectionChunks(IChunkList chunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredList = chunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;        
        _chunkMergedSignal = _signalFactory.createSignal();        
        _chunkAddedSignal = _signalFactory.createSignal();
        _chunkRemovedSignal = _signalFactory.createSignal();        
        
        // The handler fields are assigned by field initializers, which run before this constructor
        // body, so the handlers are non-null when registered.
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
    }
    
    // Lazily wraps every chunk of the unfiltered list the first time it is needed
    private void filterChunks() {
        // Java monitors are reentrant, so addNewChunk can take this same lock again from inside
        // the loop.
        synchronized (_filteredChunks) {
            if(!_hasFiltered){
                _hasFiltered = true;
                final List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
                for (ISignalingPagedChunk chunk : chunkList) {
                    addNewChunk(chunk);                
                }
            }
        }
    }
    
    /**
     * Runs the initial fill first, so a chunk added by signal is placed after the existing chunks.
     * A duplicate id logs a warning and returns the existing wrapper rather than creating a second
     * one.
     */
    private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
        ISignalingPagedChunk retVal;
        synchronized (_filteredChunks) {
            filterChunks();
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                final FilteredPagedChunk newChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                retVal = newChunk;
                _filteredChunks.add(retVal);
                _filteredChunkIdMap.put(newChunk.getId(), newChunk);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
            } else {
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                retVal = _filteredChunkIdMap.get(chunk.getId());
            }            
        }
        return retVal;             
    }
    
    /**
     * Returns the removed wrapper, or null after logging when no wrapper has that id.
     */
    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk){
        ISignalingPagedChunk retVal;
        synchronized (_filteredChunks) {
            filterChunks();
            if(_filteredChunkIdMap.containsKey(chunk.getId())){
                retVal = _filteredChunkIdMap.get(chunk.getId());
                _filteredChunks.remove(retVal);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            }else{
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
                retVal = null;
            }            
        }
        return retVal;
    }
    
    /**
     * Returns the live list, so callers must hold the _filteredChunks monitor while using it.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal(){
        filterChunks();
        return _filteredChunks;    
    }
    
    @Override
    public List<ISignalingPagedChunk> getChunks() {
        List<ISignalingPagedChunk> chunks;
        synchronized (_filteredChunks) {
            // Copied under the lock so callers can iterate without holding it.
            chunks = new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
        return chunks;
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        ISignalingPagedChunk retVal = null;
        synchronized (_filteredChunks) {
            for (ISignalingPagedChunk isignalingPagedChunk : getChunksInternal()) {
                if(isignalingPagedChunk.getPrevPage() == null){
                    retVal = isignalingPagedChunk;
                    break;
                }
            }            
        }
        return retVal;
    }
    
    

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        ISignalingPagedChunk retVal;
        ISignalingPagedChunk selectedChunk = _unfilteredList.loadAt(loadAtTarget);
        filterChunks();
        if (_filteredChunkIdMap.containsKey(selectedChunk.getId())) {
            retVal = _filteredChunkIdMap.get(selectedChunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", selectedChunk.getId());
            retVal = null;
        }
        return retVal;
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
        ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
        try {
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            }else{
                // The DAO key is a string, so the id is converted to text; for example, 7 becomes
                // "7".
                final PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId(chunk.getId() + "");
                final PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(unfilteredChunk, chunkUpdater.loadOption);
                _unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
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
    
    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            // Skips ids that are already wrapped, so the added signal fires only when a new
            // wrapper is created.
            if(!_filteredChunkIdMap.containsKey(data.getId())){
                _chunkAddedSignal.dispatch(addNewChunk(data));
            }            
        }
    };
    
    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            // The id check means removeChunk finds the wrapper here, so a non-null wrapper is
            // dispatched.
            if(_filteredChunkIdMap.containsKey(data.getId())){
                _chunkRemovedSignal.dispatch(removeChunk(data));
            }            
        }
    };
    
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            // Both values are unfiltered chunks. Each is mapped to its wrapper, and either can end
            // up null (and logged) when it was never wrapped.
            final ISignalingPagedChunk removedChunk = (ISignalingPagedChunk) data.getOldValue();
            final ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk) data.getNewValue();
            final FilteredPagedChunk oldValue = getChunk(removedChunk);
            final FilteredPagedChunk newValue = getChunk(updatedChunk);
            // Re-dispatched under the name chunkMerge, with this filtered list in place of the
            // unfiltered one.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(FilteredCollectionChunks.this, "chunkMerge", oldValue, newValue, FilteredCollectionChunks.this));
        }
    };

    @Override
    public void handleUpdate(PagedChunkUpdater updater) {
        DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
    }
    
    /**
     * Id lookup that logs an error and returns null when no wrapper matches.
     */
    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk){
        FilteredPagedChunk retVal = null;
        if(_filteredChunkIdMap.containsKey(chunk.getId())){
            retVal = _filteredChunkIdMap.get(chunk.getId());
        }else{
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
        }
        return retVal;
    }
}
