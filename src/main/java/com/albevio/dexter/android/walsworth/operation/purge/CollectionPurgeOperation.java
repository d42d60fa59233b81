package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purge a collection by deleting its temp directory and its download directory.
 */
public class CollectionPurgeOperation extends AbstractPurgeOperation {

    /**
     * The collection's temp root and root directories are deleted, and its download state is
     * updated and persisted.
     */
    private final FilteredCollection _collection;
    @Inject
    FileUtils _fileUtils;
    private long _bytesPurged = 0L;

    public CollectionPurgeOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
    }

    @Override
    Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        // An interruption here leaves the stored state untouched, since nothing has changed yet.
        checkForInterruption();
        // PURGE_IN_PROGRESS is persisted before any file is deleted, so a process that stops
        // mid-delete leaves that marker stored rather than a download state.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        _collection.persist();

        try {
            // Typically starting out the whole temp_root doesn't exist, so we test to avoid null pointers below.
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Nuke the temp root. All files and directories are purgeable.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            checkForInterruption();

            // The total is the sum of both deletes. For example, 1,200 bytes from the temp root
            // plus 8,000 from the root gives 9,200. A missing temp root contributes 0.
            File destRoot = _collection.getRoot();
            if (destRoot != null && destRoot.exists()) {
                // Nuke the base download directory.
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            // Reached only when both deletes and the interruption check returned without throwing.
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        } catch (Exception e) {
            // If it's an unexpected exception or an InterruptedException, then we did not
            // completely purge the directory. We go back to the DOWNLOAD_INITIATED state,
            // so if we have been interrupted the user can try again.
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            // Runs on success and failure alike, so the stored state ends as NOTHING or
            // DOWNLOAD_INITIATED instead of PURGE_IN_PROGRESS.
            _collection.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
