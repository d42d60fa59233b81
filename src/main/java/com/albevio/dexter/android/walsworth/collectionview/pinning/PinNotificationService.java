/*
 * Shows and maintains one ongoing foreground notification for the collection at the top of
 * PinManager's pin stack. Other code calls the static updateNotificationDisplay or
 * updateNotificationProgress, which send an action intent back to this service. onStartCommand
 * routes that intent to updateOperation, which refreshes the title, tap target, pending list and
 * progress, or to updateProgress, which refreshes the bar alone. It also handles a notification
 * tap by navigating a CollectionActivity. Both update paths stop the service when the top
 * collection or its operation is missing or has finished. The builder and the cached title,
 * pending titles and progress values persist across commands, so the update paths repost only when
 * something shown has changed.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

public class PinNotificationService extends Service
{
	/**
	 * Package and class name that every action intent and tap intent targets, so that each of them
	 * routes back to this service.
	 */
	static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
	static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();

	public static final CharSequence NOTIFICATION_CHANNEL_NAME = "FCM Notifications Channel";

	/**
	 * Static so the static update methods can use it without an instance. It is set by this
	 * class's static injection.
	 */
	@Inject
	static PinUtils _pinUtils;

	@Inject
	PinManager _pinManager;

	private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);
	/**
	 * Caps how many titles below the last pending entry go into the expanded inbox list.
	 */
	private final int MAX_LARGE_NOTIFICATION_LINES = 4;

	private NotificationCompat.Builder _notificationBuilder = null;
	private String _title = null;
	/**
	 * Both values at -1 mean the bar was last set to indeterminate. Both start at 0 before the
	 * first update.
	 */
	private long _maxProgress = 0;
	private long _currentProgress = 0;
	/**
	 * Titles of the pending stack from the last rebuild, in the same order as
	 * getPendingCollectionsClone. Null forces a rebuild on the first update.
	 */
	private List<String> _pendingCollections = null;

	public PinNotificationService()
	{
		// Field injection fills _pinManager here. The static _pinUtils must already be injected,
		// because onCreate uses it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", this.hashCode());

		_notificationBuilder = _pinUtils.createNotificationBuilder(this);
		_notificationBuilder.setOngoing(true);
		_notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		_notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
		_notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		_notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		_notificationBuilder.setTicker("");
		_notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);
		// Fills the builder before the first build, so the foreground notification already shows
		// the current state.
		updateOperation();

		// Up to API 25 no channel is needed. Later versions need the channel to exist, and the
		// builder to name it, before startForeground.
		if (Build.VERSION.SDK_INT <= 25)
		{
			startForeground(111, _notificationBuilder.build());
		}
		else
		{
			_notificationBuilder.setChannelId("notification_channel_id");
			NotificationChannel channel = new NotificationChannel("notification_channel_id", NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("");
			// A null sound keeps the channel silent despite its default importance.
			channel.setSound(null, null);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			// Every later notify call in this class reuses id 111, so each update replaces this
			// foreground notification.
			startForeground(111, _notificationBuilder.build());
		}
	}

	/**
	 * Can be called from anywhere without a service instance. Starting the service creates it if
	 * it is not running, and onCreate then builds the full notification.
	 */
	public static void updateNotificationDisplay()
	{
		_pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
	}

	public static void updateNotificationProgress()
	{
		_pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
	}

	/**
	 * Full refresh: compares the title, pending titles and progress with the cached values, and
	 * posts the rebuilt notification once if any of them changed.
	 */
	private void updateOperation()
	{
		PinManager.CollectionToPin topCollection = _pinManager.getTopPinCollection();
		PinCollectionOperationList operation =
				topCollection == null ? null : topCollection.getOperation();
		if (topCollection == null || operation == null)
		{
			_title = null;
			// Resetting _title makes a later run set the title and tap intent again.
			stopSelf();
			DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
			return;
		}

		boolean updated = false;
		OperationState state = operation.getState();

		switch (state)
		{
			case COMPLETED:
			case CANCELLED:
			case FAILED:
				DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
				stopSelf();
				break;

			default:
			{
				// TITLE
				String title = topCollection.collection.getTitle() == null ? "" : topCollection.collection.getTitle();

				// When the top collection's title changes, it gets a fresh tap intent that routes
				// back to this service with the NAVTO action.
				if (!title.equals(_title))
				{
					Intent intent = _pinUtils.getNavToIntent(topCollection.collection);
					intent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
					_notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, intent, 0));
					_title = title;
					_notificationBuilder.setContentTitle(_title);
					updated = true;
				}

				// PENDING COLLECTIONS
				Stack<PinManager.CollectionToPin> pendingCollections = _pinManager.getPendingCollectionsClone();
				boolean pendingCollectionsChanged = false;
				// On the first run, or when the size differs, the list is rebuilt without
				// comparing titles.
				if (_pendingCollections == null || pendingCollections.size() != _pendingCollections.size())
				{
					pendingCollectionsChanged = true;
				}
				else
				{
					for (int index = 0; index < pendingCollections.size(); index++)
					{
						// TextUtils.equals treats two null titles as equal, so a null title does
						// not force a rebuild on every call.
						if (!TextUtils.equals(_pendingCollections.get(index), pendingCollections.get(index).collection.getTitle()))
						{
							pendingCollectionsChanged = true;
						}
					}
				}

				if (pendingCollectionsChanged)
				{
					_pendingCollections = new ArrayList<>();
					for (PinManager.CollectionToPin collectionToPin : pendingCollections)
					{
						_pendingCollections.add(collectionToPin.collection.getTitle());
					}

					NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
					if (_pendingCollections.size() > 1)
					{
						style.setSummaryText(NOTIFICATION_SUBTEXT);
						// The last entry is left out of the list, and at most
						// MAX_LARGE_NOTIFICATION_LINES entries below it are shown, newest index
						// first. For 7 titles startIndex is max(0, 6 - 4) = 2, so indexes 5 to 2
						// are listed and "..." stands for the two left out. For 6 titles
						// startIndex is 1, so index 0 is added as a fifth line instead of the
						// ellipsis.
						int startIndex = Math.max(0, (_pendingCollections.size() - 1) - MAX_LARGE_NOTIFICATION_LINES);
						for (int index = _pendingCollections.size() - 2; index >= startIndex; index--)
						{
							style.addLine(_pendingCollections.get(index));
						}

						if (startIndex == 1)
						{
							style.addLine(_pendingCollections.get(0));
						}
						else if (startIndex > 1)
						{
							style.addLine("...");
						}
					}
					// With one or no pending titles, an empty inbox style is set, which replaces
					// any earlier list.
					_notificationBuilder.setStyle(style);

					if (_pendingCollections.size() > 1)
					{
						// The count is set only when there is more than one pending title;
						// otherwise it is reset to 0.
						_notificationBuilder.setNumber(_pendingCollections.size());
					}
					else
					{
						_notificationBuilder.setNumber(0);
					}

					updated = true;
				}

				// PROGRESS
				if (updateProgress(operation))
				{
					updated = true;
				}

				if (updated)
				{
					// Cancels any swipeable completion or failure notification for the same
					// collection, which PinUtils posts under the hash of its entity id.
					_pinUtils.dismissSwipeableDownloadNotification(topCollection.collection);
					NotificationManager notifications = _pinUtils.getNotificationManager(this);
					notifications.notify(111, _notificationBuilder.build());
					DpsLog.d(DpsLogCategory.PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", title, state);
				}
			}
		}
	}

	/**
	 * Progress-only refresh for the progress action. It skips the title and pending-list checks
	 * but applies the same stop conditions.
	 */
	private void updateProgress()
	{
		PinManager.CollectionToPin topCollection = _pinManager.getTopPinCollection();
		PinCollectionOperationList operation =
				topCollection == null ? null : topCollection.getOperation();
		if (topCollection == null || operation == null)
		{
			DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
			stopSelf();
			return;
		}

		OperationState state = operation.getState();
		switch (state)
		{
			case COMPLETED:
			case CANCELLED:
			case FAILED:
				DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
				stopSelf();
				break;

			default:
			{
				if (updateProgress(operation))
				{
					NotificationManager notifications = _pinUtils.getNotificationManager(this);
					notifications.notify(111, _notificationBuilder.build());
				}
			}
		}
	}

	// returns true if progress notification has changed
	private boolean updateProgress(PinCollectionOperationList operation)
	{
		// A null progress sets an indeterminate bar unless the operation FAILED, in which case
		// nothing changes. The -1 pair records the indeterminate state, so repeated nulls do not
		// repost. Otherwise the bar is set only when the max or current value differs from the
		// cache. For example, 40/100 after 40/100 returns false.
		OperationProgress progress = operation.getProgress();

		if (progress == null)
		{
			if (operation.getState() != OperationState.FAILED)
			{
				if (_maxProgress != -1 || _currentProgress != -1)
				{
					_maxProgress = -1;
					_currentProgress = -1;
					_notificationBuilder.setProgress(0, 0, true);
					DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
					return true;
				}
			}
		}
		else
		{
			long newNotificationMax = progress.getMaxProgress();
			long newNotificationCurrent = progress.getCurrentProgress();
			if (newNotificationMax != _maxProgress || newNotificationCurrent != _currentProgress)
			{
				_maxProgress = newNotificationMax;
				_currentProgress = newNotificationCurrent;
				_notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);
				DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
				return true;
			}
		}

		return false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", this.hashCode(), action);

		if ("dps.action.UPDATE_PIN_DISPLAY".equals(action))
		{
			updateOperation();
		}
		else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action))
		{
			updateProgress();
		}
		else if ("dps.action.NAVTO".equals(action))
		{
			Uri uri = intent.getData();
			DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", uri);

			// If a CollectionActivity is already current, it navigates in place. Otherwise a new
			// task is needed, since a service has no activity task of its own.
			Activity topActivity = MainApplication.getCurrentActivity();
			if (topActivity instanceof CollectionActivity)
			{
				DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
				((CollectionActivity) topActivity).navigateTo(uri);
			}
			else
			{
				DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
				Intent startIntent = new Intent(this, CollectionActivity.class);
				startIntent.setAction("dps.action.NAVTO");
				startIntent.setData(uri);
				// CLEAR_TASK together with NEW_TASK clears the existing task before the activity
				// launches.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startIntent);
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);
		}
		// After its process is killed, the service is not recreated until the next action intent
		// arrives.
		return START_NOT_STICKY;
	}
}
