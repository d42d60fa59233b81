/*
 * Groups the notification and intent helpers that the pin flow shares. sendServiceAction and
 * getNavToIntent build the intents that reach PinNotificationService. The show methods post a
 * one-off, auto-cancelling notification per collection under the hash of its entity id, and
 * dismissSwipeableDownloadNotification cancels that same id. setNotificationLargeIcon looks up a
 * thumbnail only in the Glide disk cache, and isRecoverableException classifies download errors.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.glide.DpsDiskLruCacheWrapper;
import com.albevio.dexter.android.walsworth.glide.DpsOriginalKey;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for pin-related functions
 */
@Singleton
public class PinUtils
{
	/**
	 * Used only to turn thumbnail hrefs into delivery URLs.
	 */
	private final SettingsService _settingsService;
	private final BitmapFactory _bitmapFactory;

	@Inject
	public PinUtils(final SettingsService settingsService, final BitmapFactory bitmapFactory)
	{
		_settingsService = settingsService;
		_bitmapFactory = bitmapFactory;
	}

	public void sendServiceAction(final String action, final String notificationPackageName, final String notificationServiceClassName)
	{
		DpsLog.d(DpsLogCategory.PINNING, "Sending intent with action %s", action);
		final Intent pinIntent = new Intent(action);
		pinIntent.setClassName(notificationPackageName, notificationServiceClassName);
		// Starts the service from the application context, so static callers need no Context of
		// their own. If the service is not running, it is created first.
		MainApplication.getAppContext().startService(pinIntent);
	}

	public NotificationCompat.Builder createNotificationBuilder(Context context)
	{
		// This constructor sets no channel; on API 26 and later, PinNotificationService sets the
		// channel id on the builder itself.
		return new NotificationCompat.Builder(context);
	}

	public NotificationManager getNotificationManager(Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public Intent getNavToIntent(Collection collection)
	{
		return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
	}

	private void showDownloadNotification(Collection collection, String text, int backBackupIcon)
	{
		final Context context = MainApplication.getAppContext();

		NotificationCompat.Builder notificationBuilder;
		// On API 26 and later, this reuses the channel id that PinNotificationService registers in
		// onCreate.
		if (Build.VERSION.SDK_INT <= 25)
		{
			notificationBuilder = new NotificationCompat.Builder(context);
		}
		else
		{
			notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_id");
		}


		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC); // show on lock screen
		notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

		notificationBuilder.setSmallIcon(backBackupIcon);

		setNotificationLargeIcon(notificationBuilder, collection);

		notificationBuilder.setContentTitle(collection.getTitle() == null ? "" : collection.getTitle());
		notificationBuilder.setContentText(text);

		Intent intent = getNavToIntent(collection);
		// Tapping routes to PinNotificationService, which handles NAVTO. FLAG_ONE_SHOT lets the
		// pending intent be sent only once.
		intent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
		notificationBuilder.setContentIntent(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT));
		notificationBuilder.setAutoCancel(true);


		// dismissSwipeableDownloadNotification cancels the same id, and a second notification for
		// the same collection replaces the first.
		int notificationId = collection.getEntityId().hashCode();
		NotificationManager notifications = getNotificationManager(context);
		notifications.notify(notificationId, notificationBuilder.build());
	}

	public void showDownloadCompletedNotification(Collection collection)
	{
		String notificationText = MainApplication.getResourceString(R.string.pin_notification_download_complete);
		showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_download_done);
	}

	public void showDownloadFailedNoInternetNotification(Collection collection)
	{
		String noInternetText = MainApplication.getResourceString(R.string.pin_notification_no_internet);
		showDownloadNotification(collection, noInternetText, android.R.drawable.stat_sys_warning);
	}

	public void showDownloadFailedContentNotFoundNotification(Collection collection)
	{
		String contentNotFoundText = MainApplication.getResourceString(R.string.pin_notification_content_not_found);
		showDownloadNotification(collection, contentNotFoundText, android.R.drawable.stat_sys_warning);
	}

	public void dismissSwipeableDownloadNotification(Collection collection)
	{
		NotificationManager notifications = PinUtils.this.getNotificationManager(MainApplication.getAppContext());
		// Cancelling an id with nothing posted has no effect, so the service can call this on
		// every changed refresh.
		notifications.cancel(collection.getEntityId().hashCode());
	}

	private void setNotificationLargeIcon(NotificationCompat.Builder notificationBuilder, Collection collection)
	{
		// 64 dp converted to pixels for this display, used as both the target width and height
		// when decoding.
		final int notificationLargeIconSize = UiUtils.dpToPx(MainApplication.getAppContext().getResources().getDisplayMetrics(), 64);

		File thumbnailFile = null;
		// Tries each size's href in order and stops at the first one found in the disk cache. A
		// URL failure skips only that href.
		List<String> thumbnailHrefs = collection.getDynamicThumbnailHref().getHrefsForAllSizes();
		for (String href : thumbnailHrefs)
		{
			String url;
			try
			{
				url = _settingsService.createDeliveryUrl(collection.getId(), href);
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
				continue;
			}
			GlideUrl glideUrl = new GlideUrl(url);
			DpsOriginalKey key = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature
					.obtain());
			// With no disk cache wrapper the lookup yields null, and no large icon is set.
			thumbnailFile = DpsDiskLruCacheWrapper.get() != null ? DpsDiskLruCacheWrapper.get().get(key) : null;
			if (thumbnailFile != null)
			{
				DpsLog.d(DpsLogCategory.PINNING, "Found glide cached thumbnail for href %s", href);
				break;
			}
		}
		Bitmap largeIcon = null;
		if (thumbnailFile != null)
		{
			// If decoding fails, the notification is posted without a large icon.
			largeIcon = _bitmapFactory.decodeFileWithoutBitmapPool(thumbnailFile, notificationLargeIconSize, notificationLargeIconSize);
			if (largeIcon != null)
			{
				DpsLog.d(DpsLogCategory.PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", largeIcon.getWidth(), largeIcon.getHeight(), collection
						.getName());
				notificationBuilder.setLargeIcon(largeIcon);
			}
			else
			{
				DpsLog.d(DpsLogCategory.PINNING, "Failed to decode bitmap for file %s", thumbnailFile);
			}
		}
		else
		{
			DpsLog.d(DpsLogCategory.PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection
					.getName());
		}
	}

	public boolean isRecoverableException(DistributionException exception)
	{
		ViewerExceptionCode exceptionCode = exception.getErrorCode();
		int responseCode = exception.getResponseCode();
		// Recoverable errors are: network unavailable, not enough space, HTTP 401 or 403, or
		// BAD_RESPONSE with a status of 500 or more. Because && binds tighter than ||, the 500
		// check applies only to BAD_RESPONSE. For example, BAD_RESPONSE with 404 returns false,
		// while any code with 403 returns true.
		return exceptionCode == ViewerExceptionCode.NETWORK_UNAVAILABLE
				|| exceptionCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD
				|| responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
				|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
				|| exceptionCode == ViewerExceptionCode.BAD_RESPONSE && responseCode >= 500;
	}
}
