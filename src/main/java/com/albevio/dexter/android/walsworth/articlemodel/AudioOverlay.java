package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

import java.util.List;

/**
 * Defines an audio file to include in an article
 */
public class AudioOverlay extends Overlay {
    /**
     * The location of the audio file
     */
    public Uri uri;

    /**
     * The path and filename of the audio file. This is the value from the source attribute in the xml,
     * which can't be translated to an appropriate Android-ready uri till the app is running on the device.
     */
    public String source;

    /**
     * The state assets to display at a given time.
     * There should be play and pause assets which can optionally also have disabled assets
     */
    public List<Asset> playAssets;
    /**
     * Counterpart to playAssets for the paused state. Both lists have no initializer, so they stay
     * null until assigned.
     */
    public List<Asset> pauseAssets;

    /**
     * A flag to indicate whether or not the media should start automatically, defaults to false
     */
    public boolean autoStart = false;

    /**
     * The delay before playing the audio, defaults to 0
     * Only valid if auto-start is true.
     */
    public int autoStartDelay = 0;

    /**
     * Whether or not the audio will continue playing once the activity leaves the foreground of the previous article
     */
    public boolean continuePlayingInBackground = false;

    public AudioOverlay(String id) {
        super(id);
    }
}
