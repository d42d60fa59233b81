/*
 * Video overlay settings: a source string and a Uri, with in-context playback, pausing and hiding
 * on finish on by default, and controls and auto-start off with zero delay.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public String source;
    public Uri uri;
    public boolean playInContext = true;
    public boolean showControlsByDefault = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;

    public VideoOverlay(String id) {
        super(id);
    }
}
