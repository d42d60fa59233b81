/*
 * Wraps the system AudioManager for audio playback. It registers a BroadcastReceiver's class for
 * media buttons and lock-screen remote control, hands out new MediaPlayer objects, and starts the
 * background audio service with an item's URI. The AudioManager is fetched once at construction
 * and shared by all calls.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.content.overlays.AudioPlayable;
import com.albevio.dexter.android.walsworth.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils()
    {
        _audioManager = (AudioManager)MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver)
    {
        // The component is built from the app package and the receiver's runtime class name, so
        // only the receiver's class is registered, not the object itself.
        ComponentName mediaBtnReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(mediaBtnReceiver);
    }

    /**
     * Registers the receiver for media buttons, then builds a lock-screen RemoteControlClient
     * whose button presses are broadcast to the same receiver class, with play, pause and stop
     * enabled. The caller keeps the returned client and passes it to unregisterRemoteControlClient
     * when done.
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver)
    {
        // register the media button event receiver -- for play, stop, pause, forward, rewind buttons on remote
        registerMediaButtonEventReceiver(receiver);

        // this intent gets sent when the play, stop, pause, forward, rewind buttons on remote are clicked
        ComponentName mediaBtnReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaBtnReceiver);
        // Uses request code 0 and no flags, so a matching PendingIntent that already exists is
        // returned rather than a new one.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

        // create new RemoteControlClient -- support for devices with lock screens
        RemoteControlClient client = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(client);

        client.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return client;
    }

    public void unregisterRemoteControlClient(RemoteControlClient client)
    {
        _audioManager.unregisterRemoteControlClient(client);
    }

    public AudioManager getAudioManager()
    {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer()
    {
        // Returns a new player on each call; the caller owns it and must release it.
        return new MediaPlayer();
    }

    /**
     * Starts the service by explicit package and class name with the given action. The URI goes in
     * the "playable_uri" extra as a string, so a null URI is sent as "null".
     */
    public void startBackgroundAudioService(AudioPlayable audioOverlay, String actionName)
    {
        Intent action = new Intent(actionName);
        action.putExtra("playable_uri", String.valueOf(audioOverlay.getAudioOverlay().uri));
        action.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(action);
    }
}
