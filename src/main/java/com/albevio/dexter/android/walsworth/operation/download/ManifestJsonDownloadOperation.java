/*
 * Downloads the manifest.json file of one dynamic content item through the shared download
 * machinery of AbstractDynamicContentDownloadOperation. doWork builds the manifest URL from the
 * settings service and stores it in a field, then continues with the inherited work.
 * startDownloads reads that field to request the file into the content's temp and final roots. The
 * success and failure hooks log the outcome and send reports through the injected LoggingService.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation {

    @Inject
    LoggingService _loggingService;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Holds the full manifest URL; it is null until doWork sets it, and startDownloads reads it.
     */
    private String _manifestJsonUrl = null;

    public ManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection parentCollection,
                                         DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                         SettingsService settingsService) throws IOException {
        super(dynamicContent, parentCollection, null, downloadManager, threadUtils, null,
                settingsService, false );
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress object is produced for the pending manifest download.
        return null;
    }

    @Override
    public void doWork() throws Throwable {
        // An interruption check runs before any URL is built or download is queued.
        checkForInterruption();

        _manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());
        // A null delivery URL stops the operation with an exception before any download is
        // requested.
        if(_manifestJsonUrl==null) {
            throw new IllegalStateException("Missing manifest json url. Was a content refresh operation performed?");
        }
        // For example, a delivery URL "X" becomes "X/manifest.json".
        _manifestJsonUrl = _manifestJsonUrl+ "/manifest.json";

        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s", _dynamicContentId);

        // The start report is skipped when the logging service was not injected or the content has
        // no id.
        if(_loggingService!=null && _dynamicContentId!=null) {
            new UriUtils().finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
        }

        // The file is requested under the name "manifest.json", with the content's temp root and
        // final root passed as the two locations.
        prepareAndStartDownload( _manifestJsonUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.json", null, true, _dynamicContent, _parentCollection, false );
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s", _dynamicContentId);

        if(_loggingService!=null && _dynamicContentId!=null) {
            new UriUtils().finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
        }
    }

    @Override
    protected void onOperationFailure() {
        String errorMessage = "Failed manifest json download for "+_dynamicContentId;

        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);

        // The content type picks the client event: Article gives ArticleDownloadError and
        // DynamicBanner gives DynamicBannerDownloadError. Any other type sends no event and is
        // only logged as an error.
        if (_dynamicContent instanceof Article ) {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent( LoggingService.ClientEvent.ArticleDownloadError ).setMessage(errorMessage).send();
        } else if (_dynamicContent instanceof DynamicBanner ) {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent( LoggingService.ClientEvent.DynamicBannerDownloadError ).setMessage(errorMessage).send();
        } else {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Unexpected DynamicContent type: %s for: %s",_dynamicContent.getClass().getSimpleName(), DpsLog.getName( _dynamicContent ));
        }
    }
}
