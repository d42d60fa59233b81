/*
 * Downloads one content item's manifest.xml, for an article or a dynamic banner, through the
 * inherited download machinery and records the outcome on the item. doWork resolves the delivery
 * URL into _manifestXmlUrl, marks and persists the item as DOWNLOAD_INITIATED, then runs the
 * inherited work. startDownloads reads that URL, so it has to come after doWork. On success the
 * item is marked MANIFEST_XML and persisted; on failure a warning is logged and an event matching
 * the item's type is sent. Progress is not tracked.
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
import java.sql.SQLException;
import java.util.HashMap;

import javax.inject.Inject;

public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation {

	@Inject LoggingService _loggingService; // necessary for logging specific to article type
	@Inject ChromeCustomization _chromeCustomization;

	/**
	 * This stays null until doWork resolves it, and startDownloads then passes it as the download
	 * source.
	 */
	private String _manifestXmlUrl = null;

	public ManifestXmlDownloadOperation(DynamicContent dynamicContent, Collection parentCollection, DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
		super(dynamicContent, parentCollection, null, downloadManager, threadUtils, null, settingsService, true);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		// manifest.xml does not measure a progress
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress) {
		// manifest.xml does not measure progress
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_dynamicContent));
		// This stops the operation before any URL or database work if it was interrupted.
		checkForInterruption();
		
		// The settings service turns the item's manifest href into a full delivery URL. A null
		// result fails the operation with IllegalStateException before anything is persisted.
		_manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
		
		// confirm required fields
		if (_manifestXmlUrl == null)
			throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");

		// mark as starting up
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
		// Persisting here stores the initiated state before the inherited download flow starts; a
		// SQLException from it propagates out of doWork.
		_dynamicContent.persist();
		
		super.doWork();
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_dynamicContent));
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s",
				_dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent), _dynamicContentId, _dynamicContent.getLocalStorageId());
		// log download start
		if ((_loggingService != null) && (_dynamicContentId != null)) {
			// The start report is sent only when a logging service was injected and the item has
			// an id, and the success report uses the same guard.
			new UriUtils().finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
		}
		// download manifest
		prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", null, true, _dynamicContent, _parentCollection, false);
	}
	
	@Override
	protected void onOperationSuccess() {
		// The downloaded flag is set in memory before persisting, so it stays set even if the
		// persist below fails.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);

		try {
			// log download success
			if ((_loggingService != null) && (_dynamicContentId != null)) {
				new UriUtils().finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
			}
			_dynamicContent.persist();
		} catch (SQLException e) {
			// A failed persist is logged locally and, for articles and banners, also sent as a
			// manifest error event. It is not rethrown, so success handling continues.
			final String errorMessage = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorMessage);
			if (_dynamicContent instanceof Article)
				_loggingService.createLogBuilder()
				.setEntityId(_dynamicContentId)
				.setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
				.setMessage(errorMessage)
				.send();
			else if (_dynamicContent instanceof DynamicBanner)			
				_loggingService.createLogBuilder()
					.setEntityId(_dynamicContentId)
					.setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
					.setMessage(errorMessage)
					.send();			
			else 
				DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
		}
		
		// This line is reached whether or not persisting succeeded.
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
	}

	@Override
	protected void onOperationFailure() {
		final String errorMessage = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
		// Articles and banners send distinct download-error events, and any other type is only
		// logged locally as unexpected.
		if (_dynamicContent instanceof Article)
			_loggingService.createLogBuilder()
			.setEntityId(_dynamicContentId)
			.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
			.setMessage(errorMessage)
			.send();
		else if (_dynamicContent instanceof DynamicBanner)			
			_loggingService.createLogBuilder()
				.setEntityId(_dynamicContentId)
				.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
				.setMessage(errorMessage)
				.send();			
		else
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
	}
	
}
