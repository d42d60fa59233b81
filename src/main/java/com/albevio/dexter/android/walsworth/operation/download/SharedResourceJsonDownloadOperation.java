/*
 * Downloads the manifest JSON of one shared resource as a single-file download that cannot be
 * cancelled or paused. doWork first builds the delivery URL from the resource's manifest href and
 * only then runs the base class's work. startDownloads queues that one file under the name
 * manifest.json. Progress is switched off: no progress object is built and updates are ignored. On
 * success the resource is flagged as having its JSON part and saved; a failed save is only logged.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {

    /**
     * The resource whose manifest is fetched; it also supplies both target directories and is the
     * object marked on success.
     */
    private SharedResource _sharedResource;
    /**
     * Id cached at construction so every log line names the resource.
     */
    private String _sharedResourceId;
    /**
     * Stays null until doWork sets it, so startDownloads must not run before doWork.
     */
    private String _sharedResourceJsonUrl = null;
    private Collection _collection;
    private DynamicContent _dynamicContent;

    public SharedResourceJsonDownloadOperation(Collection collection,
                                               DynamicContent dynamicContent,
                                               SharedResource sharedResource,
                                               DpsDownloadManager downloadManager,
                                               ThreadUtils threadUtils,
                                               BackgroundExecutor executor,
                                               SettingsService settingsService) throws IOException {
        // sharedResource is dereferenced here before any field is set, so a null resource throws
        // NullPointerException before the constructor body runs.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(),
                null, downloadManager, threadUtils, executor, settingsService);
        _isCancelable = false;
        _isPausable = false;
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    /**
     * Hands the shared resource to the base class as the purgeable object this download works on.
     */
    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        // the url has to be known before super.doWork() starts the downloads
        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());

        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File,DpsDownloadTask> pendingDownloads) {
        // no progress is tracked for the json download
        return null;
    }


    /**
     * Left empty because getOperationProgress never produces a progress object to report.
     */
    @Override
    protected void updateProgress(OperationProgress progress) {
    }

    /**
     * Every location is accepted, so the one manifest file is never filtered out.
     */
    @Override
    protected boolean shouldDownload(String fileLocation) {
        return true;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
        // Saves the file as manifest.json under the resource's directories;
        // SharedResourceJsonParseOperation reads that exact name from the resource root.
        prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(),
                _sharedResource.getRoot(), "manifest.json", null, true, _dynamicContent, null, false);
    }

    @Override
    protected void onOperationSuccess() {
        // _key is the operation key inherited from the base class, passed along with the JSON
        // download part.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try {
            // An SQLException here is caught and logged, so the operation still ends as a success
            // and the flag stays set in memory even if the save fails.
            _sharedResource.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
        }
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        // Failure is only logged; the resource's download flags are left untouched.
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }
}
