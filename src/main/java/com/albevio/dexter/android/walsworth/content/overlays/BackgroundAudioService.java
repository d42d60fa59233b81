/*
 * Runs as a foreground service showing an ongoing notification for the AudioPlayable that
 * MediaPlaybackManager holds as background audio. onCreate injects dependencies and builds the
 * notification. updatePlayable reloads the playable on each start command and points the
 * notification's play/pause and close buttons back at this service. onStartCommand maps action
 * strings onto the playable's delegate, and the service stops itself when there is no background
 * playable or the delegate is RESET.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
    /**
     * Computed when the class loads, so the application object must already exist then; with
     * CLASS_NAME it aims the notification intents at this service explicitly.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();

    @Inject OverlayFactory _overlayFactory;
    @Inject MediaPlaybackManager _mediaPlaybackManager;

    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;
    
    @Override
    public IBinder onBind(Intent arg0) {
        // No binding necessary
        return null;
    }

    @Override
    public void onCreate() {
        // Injection must run first, because the notification setup below uses both injected
        // fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.audio_notification_icon, R.drawable.ic_launcher);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	_builder.setSmallIcon(R.drawable.ic_action_play);
        } else {
        	_builder.setSmallIcon(R.drawable.ic_media_play);
        }
        
        _builder.setOngoing(true); //cannot be swiped out of existence
        _builder.setContent(_remoteView);
        _builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        updatePlayable();
    } 
    
    private void updatePlayable() {
        // Re-read on every start command, so the notification follows whichever playable the
        // manager currently holds; null stops the service instead.
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

        if (_playable == null) {
            DpsLog.d(DpsLogCategory.AUDIO,
                    		"Background audio playable is null. Will not display notification.");

            stopSelf();
        } else {
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.audio_notification_article_title, title);
            _remoteView.setTextViewText(R.id.audio_notification_publication_title, _playable.getDisplaySubtext());

            Intent intent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            intent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            intent.setClassName(PACKAGE_NAME, CLASS_NAME);
            // Both PendingIntents use request code 0 but carry different actions, so they stay
            // separate; FLAG_UPDATE_CURRENT replaces the playable_uri extra of an existing one.
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_close, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // updatePlayState reuses id 11, so each call replaces the single notification instead
            // of adding another.
            startForeground(11, _builder.build());
        }
    }
    
    /**
     * Swaps the button icon to match the delegate state, choosing icons by API level. RESET stops
     * the service without posting again; any other state reposts the notification unchanged.
     */
    private void updatePlayState() {
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PLAYING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_pause);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_pause);
                }
                break;

            case PAUSED:
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_play);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_play);
                }

                break;

            case RESET:
                stopSelf();
                return;
        }

        startForeground(11, _builder.build());
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        
        // Runs before any action so _playable reflects the manager; when it is null, stopSelf has
        // already been called and the action is dropped.
        updatePlayable();
        
        if (_playable != null) {
            IPlayable delegate = _playable.getPlayDelegate();
            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                // Toggling acts on the current state: paused plays, playing pauses, and a reset
                // playable ends the service.
                switch (delegate.getPlayState()) {
                    case PAUSED:
                        delegate.play();
                        break;

                    case PLAYING:
                        delegate.pause();
                        break;

                    case RESET:
                        stopSelf();
                        break;
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                delegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                delegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                // Clearing the manager's background playable makes any later start command find
                // null and stop at once.
                delegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }
        
        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // it then delivers reaches updatePlayable with no action.
        return START_STICKY;
    }
}
