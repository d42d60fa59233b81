package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges a SharedResource by deleting its temp root and root directories, with the download state
 * persisted around the deletes.
 */
public class SharedResourcePurgeOperation extends AbstractPurgeOperation {
    private final SharedResource _sharedResource;
    @Inject
    FileUtils _fileUtils;
    private long _bytesPurged = 0L;

    public SharedResourcePurgeOperation(SharedResource sharedResource) {
        super(true);
        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        // An interruption here ends the work with the stored state unchanged.
        checkForInterruption();
        // Persisting PURGE_IN_PROGRESS before deleting means a stop partway through leaves that
        // marker stored.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();

        try {
            // Typically starting out the whole temp_root doesn't exist, so we test to avoid null pointers below.
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Nuke the temp root. All files and directories are purgeable.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            checkForInterruption();

            // The byte total adds both deletes. For example, 2,000 from the temp root and 6,000
            // from the root give 8,000. It stays 0 if neither exists.
            File destRoot = _sharedResource.getRoot();
            if (destRoot != null && destRoot.exists()) {
                // Nuke the base download directory.
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            // Reached only when nothing in the try threw.
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        } catch (Exception e) {
            // If it's an unexpected exception or an InterruptedException, then we did not
            // completely purge the directory. We go back to the DOWNLOAD_INITIATED state,
            // so if we have been interrupted the user can try again.
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            // Always persists the final state, so NOTHING or DOWNLOAD_INITIATED replaces
            // PURGE_IN_PROGRESS.
            _sharedResource.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
