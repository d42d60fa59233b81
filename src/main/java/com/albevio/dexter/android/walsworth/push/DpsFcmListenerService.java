/*
 * Turns incoming Firebase Cloud Messaging data messages into a system notification that opens
 * CollectionActivity, but only while the shared PushService reports the user as opted in. When a
 * new token arrives, it starts RegistrationIntentService so the device is registered again. The
 * notification's launch intent carries the whole data map as extras, plus a marker that the launch
 * came from a push.
 */
package com.albevio.dexter.android.walsworth.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class DpsFcmListenerService extends FirebaseMessagingService {
    /**
     * Value stored under INTENT_SOURCE in the notification's extras, so the launch intent records
     * that it came from a push.
     */
    public static String PUSH = "push";
    public static String INTENT_SOURCE = "dpsIntentSource";

    @Inject PushService _pushService;

    public DpsFcmListenerService() {
        // Injecting in the constructor sets _pushService before any Firebase callback runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Any exception, including one from the opt-in check or from building the notification, is
        // caught and printed, so it does not escape the callback.
        try {
            String message = remoteMessage.getData().get("message");
            String adb_m_id = remoteMessage.getData().get("adb_m_id");
            DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
            DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adb_m_id);

            Map<String, String> data = remoteMessage.getData();
            // The first call can read the stored preference and start or stop registration as a
            // side effect; see PushService.isUserOptedIn.
            if (_pushService.isUserOptedIn()){
                sendNotification(message, data);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DpsLog.d(DpsLogCategory.PUSH, "newToken received");
        // RegistrationIntentService fetches the token itself, so the token argument is not passed
        // on.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    private void sendNotification(String message, Map<String, String> data) {
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle extras = new Bundle();
        Set<String> buddle = data.keySet();
        for ( String key : buddle) {
            extras.putString(key, data.get(key));
        }
        // Put after the data entries, so a data key named dpsIntentSource is overwritten with
        // push.
        extras.putString(INTENT_SOURCE, PUSH);

        intent.putExtras(extras);
        // Request code 0 means every push reuses one PendingIntent. FLAG_UPDATE_CURRENT replaces
        // its extras with this message's data, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "notification_channel_id";
        CharSequence channelDescription = PinNotificationService.NOTIFICATION_CHANNEL_NAME;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API level O on, a notification must belong to a channel; creating one with an id
        // that already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(this.getString(R.string.homeScreenTitle))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        // A fixed id of 0 makes each new push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
