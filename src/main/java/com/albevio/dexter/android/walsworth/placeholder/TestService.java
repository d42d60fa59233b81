package com.albevio.dexter.android.walsworth.placeholder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A foreground service that shows one ongoing notification listing the enabled test settings. It
 * stops itself when none are enabled.
 */
public class TestService extends Service {

    /** The notification ID. */
    private static final int NOTIFICATION_ID = 7357;

    /**
     * Creates a new instance and injects its dependencies.
     */
    public TestService() {
        super();
        // Injecting here sets _preferencesService before onCreate, which reads it through
        // updateNotification.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Starts or wakes the service so the notification is rebuilt. The intent has no action, so
     * onStartCommand logs it as unhandled and changes no setting.
     */
    public static void updateTestServiceNotification() {
        Intent intent = new Intent();
        intent.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        // Intent state does not matter; onStartCommand rebuilds the
        // notification from the preferences service
        MainApplication.getApplication().startService(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", this.hashCode());
        // Service was just created, setup initial state
        _notificationBuilder = new NotificationCompat.Builder(this);
        // Ongoing notification, cannot be dismissed
        _notificationBuilder.setOngoing(true);
        // Visible on lock screen
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Test service category
        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Low priority
        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Test icon
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        // No ticker
        _notificationBuilder.setTicker("");
        // Runs before startForeground, which reuses NOTIFICATION_ID and so replaces the
        // notification posted here.
        updateNotification();
        // Make us active in the foreground to ensure we aren't killed in a low
        // memory situation
        startForeground(NOTIFICATION_ID, _notificationBuilder.build());
    }

    /**
     * Adds the notification to the status bar, containing all of the currently
     * enabled test settings.
     */
    private void updateNotification() {
        List<String> enabledSettings = new ArrayList<>();
        // Goes in declaration order, so the first enabled constant becomes the title.
        for (TestSetting setting : TestSetting.values()) {
            // Reads by the preference key, but lists the enum constant name.
            if (_preferencesService.getBoolean(setting.name, false)) {
                enabledSettings.add(setting.toString());
            }
        }
        // If we have no enabled settings, then destroy ourselves and stop
        // monitoring
        if (enabledSettings.isEmpty()) {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            stopSelf();
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // The summary text ("Test Settings")
            inboxStyle.setSummaryText("Test Settings");
            // Since we have enabled settings add them to the list. The first
            // item is the bold title.
            _notificationBuilder.setContentText("Swipe Down...");
            // For example, with three settings enabled, the first is the title, the other two are
            // inbox lines, and the number shown is 3.
            _notificationBuilder.setContentTitle(enabledSettings.get(0));
            // The subsequent items are in the list
            for (int i = 1; i < enabledSettings.size(); i++) {
                inboxStyle.addLine(enabledSettings.get(i));
            }
            // Apply the inbox style
            _notificationBuilder.setStyle(inboxStyle);
            // Show how many items are in the list
            _notificationBuilder.setNumber(enabledSettings.size());
            // Tapping the notification launches the test activity
            Intent intent = new Intent();
            intent.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());
            _notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            // Post the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
        }
    }

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must equal an enum constant name such as "FILL_SCREEN", not the preference
        // key.
        String command = intent.getAction();
        String data = intent.getDataString();
        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", command, data);
        // The action names the test setting to set or toggle
        boolean settingChanges = false;
        for (TestSetting setting : TestSetting.values()) {
            if (setting.toString().equals(command)) {
                settingChanges = true;
                // Read the current setting (managed by the preferences service)
                boolean settingEnabled = _preferencesService.getBoolean(setting.name, false);
                // If we have data, it is a boolean state otherwise the command
                // is a trigger to toggle the state
                if (data != null) {
                    // Only "true", in any letter case, gives true; any other data gives false.
                    settingEnabled = Boolean.parseBoolean(data);
                } else {
                    // With no data, the stored value is toggled.
                    settingEnabled = !settingEnabled;
                }
                // Write the preference again
                _preferencesService.setBoolean(setting.name, settingEnabled);
                // Nothing more to do
                break;
            }
        }
        if (!settingChanges) {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", command);
        }
        // The notification is rebuilt even when no setting matched.
        updateNotification();
        // Not restarted after the process is killed unless start requests are still pending.
        return START_NOT_STICKY;
    }

    /** The notification builder, reused on every update. */
    private NotificationCompat.Builder _notificationBuilder;

    /** Inject preferences service. */
    @Inject
    PreferencesService _preferencesService;
}
