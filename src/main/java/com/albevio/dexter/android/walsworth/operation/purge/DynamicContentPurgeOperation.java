package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges a DynamicContent by deleting its temp root and root directories, persisting its download
 * state before and after.
 */
public class DynamicContentPurgeOperation extends AbstractPurgeOperation {
    private final DynamicContent _dynamicContent;
    @Inject
    FileUtils _fileUtils;
    private long _bytesPurged = 0L;

    public DynamicContentPurgeOperation(DynamicContent dynamicContent) {
        super(true);
        _dynamicContent = dynamicContent;
    }

    @Override
    Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
        // Interruption here exits before any state change.
        checkForInterruption();
        // Unlike the other two purges, this setDownloaded also takes the operation itself along
        // with the key. PURGE_IN_PROGRESS is persisted before deleting anything.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        _dynamicContent.persist();

        try {
            // Typically starting out the whole temp_root doesn't exist, so we test to avoid null pointers below.
            File tempRoot = _dynamicContent.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Nuke the temp root.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            checkForInterruption();

            // The root count is added to the temp root count. For example, 500 + 3,000 gives 3,500
            // bytes. When neither directory exists, the total stays 0.
            File destRoot = _dynamicContent.getRoot();
            if (destRoot != null && destRoot.exists()) {
                // Nuke the base download directory.
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            // Only reached if both deletes and the interruption check completed without throwing.
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        } catch (Exception e) {
            // If it's an unexpected exception or an InterruptedException, then we did not
            // completely purge the directory. We go back to the DOWNLOAD_INITIATED state,
            // so if we have been interrupted the user can try again.
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            // Persisted on every path out of the try, so PURGE_IN_PROGRESS is replaced by NOTHING
            // or DOWNLOAD_INITIATED.
            _dynamicContent.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
