/*
 * Backs Glide's disk cache with one DiskLruCache that is opened lazily and reopened after clear().
 * Each key becomes a file name through DpsSafeKeyGenerator before any lookup, write or removal.
 * Writes to the same name are serialized by reference-counted per-name locks held around the whole
 * edit; reads and deletes skip them. Failures are logged and swallowed, so Glide sees an I/O error
 * as a miss or a lost write.
 */
package com.albevio.dexter.android.walsworth.glide;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Glide's disk cache on a DiskLruCache, with its file names from DpsSafeKeyGenerator so that the
 * app finds (and pins) the files Glide cached. One instance per process: get() returns it once
 * Glide has built it, or null before.
 */
public class DpsDiskLruCacheWrapper implements DiskCache {

    /**
     * Passed to DiskLruCache.open; a journal left by a different app version or value count is not
     * reused.
     */
    private static final int APP_VERSION = 1;
    /**
     * One file per entry, which is why get and put use index 0.
     */
    private static final int VALUE_COUNT = 1;

    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final DpsSafeKeyGenerator _safeKeyGenerator = new DpsSafeKeyGenerator();
    private final File _directory;
    private final int _maxSize;
    /**
     * Null until first use and again after clear(); read only through the synchronized
     * getDiskCache().
     */
    private DiskLruCache _diskLruCache;

    /**
     * Writers of one key wait for each other; the count lets the lock go once nobody holds it.
     */
    private final Map<String, WriteLock> _writeLocks = new HashMap<String, WriteLock>();

    /**
     * The first call fixes the directory and the size; later calls return the same cache.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    public static synchronized DiskCache get() {
        return _wrapper;
    }

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        _directory = directory;
        _maxSize = maxSize;
    }

    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    private synchronized void resetDiskCache() {
        _diskLruCache = null;
    }

    @Override
    public File get(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            DiskLruCache.Value value = getDiskCache().get(safeKey);
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.UTILS, e, "Unable to get from disk cache");
        }
        return result;
    }

    @Override
    public void put(Key key, Writer writer) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        // Taken before edit() so a second writer of this key waits here instead of getting a null
        // editor and dropping its data.
        WriteLock lock = acquire(safeKey);
        try {
            DiskLruCache.Editor editor = getDiskCache().edit(safeKey);
            // null when another edit of this key is in progress
            if (editor != null) {
                try {
                    File file = editor.getFile(0);
                    // A false return leaves the entry uncommitted, and the finally block then
                    // discards the partly written file.
                    if (writer.write(file)) {
                        editor.commit();
                    }
                } finally {
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.UTILS, e, "Unable to put to disk cache");
        } finally {
            // In finally so the holder count drops even when opening or editing the cache throws.
            release(safeKey, lock);
        }
    }

    @Override
    public void delete(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            getDiskCache().remove(safeKey);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.UTILS, e, "Unable to delete from disk cache");
        }
    }

    @Override
    public synchronized void clear() {
        try {
            // delete() closes the cache and deletes its directory, so the field is reset and the
            // next call reopens an empty cache.
            getDiskCache().delete();
            resetDiskCache();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.UTILS, e, "Unable to clear disk cache");
        }
    }

    /**
     * Counts the holder under the map lock, then blocks on the key's lock outside it, so a wait on
     * one key does not stall other keys. Example: A holds the lock (holders 1), B arrives (2) and
     * waits; A releases (1, entry kept); B runs and releases (0, entry removed).
     */
    private WriteLock acquire(String safeKey) {
        WriteLock lock;
        synchronized (_writeLocks) {
            lock = _writeLocks.get(safeKey);
            if (lock == null) {
                lock = new WriteLock();
                _writeLocks.put(safeKey, lock);
            }
            lock.holders++;
        }
        lock.lock.lock();
        return lock;
    }

    /**
     * The entry leaves the map only when its last holder goes, so a waiting thread still shares
     * the lock it counted itself into.
     */
    private void release(String safeKey, WriteLock lock) {
        synchronized (_writeLocks) {
            lock.holders--;
            if (lock.holders == 0) {
                _writeLocks.remove(safeKey);
            }
        }
        lock.lock.unlock();
    }

    private static class WriteLock {
        final java.util.concurrent.locks.Lock lock = new java.util.concurrent.locks.ReentrantLock();
        int holders = 0;
    }
}
