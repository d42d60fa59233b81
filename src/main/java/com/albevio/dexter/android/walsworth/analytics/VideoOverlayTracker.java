package com.albevio.dexter.android.walsworth.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks analytics information about the video overlays contained within an
 * Article
 */
public class VideoOverlayTracker extends OverlayTracker {
    /**
     * This enum is used internally by {@link #trackVideoStart(int, int)},
     * {@link #trackVideoPause(int)}, {@link #trackVideoResume(int)}, and
     * {@link #trackVideoStop(int)} to ensure no video analytics events are sent
     * out of order and the tracker won't send duplicate events. For example, if
     * {@link #trackVideoStart(int, int)} is called,
     * {@link #_videoPlayState} will be set to "PLAYING" and an analytics
     * event will be sent out. The next time {@link #trackVideoStart(int, int)}
     * is called, no event will be sent out because {@link #_videoPlayState}
     * will already be set to {@link VideoPlayState#PLAYING}
     */
    public enum VideoPlayState {
        /**
         * After construction the state never returns to UNINITIALIZED, so the first
         * trackVideoStart is the only call that builds media settings.
         */
        UNINITIALIZED, PLAYING, PAUSED, STOPPED;
    }

    /**
     * Map that contains information from the current media session
     */
    protected Map<String, Object> _mediaMetrics;

    /**
     * Represents the current play state of the video
     */
    private VideoPlayState _videoPlayState;

    /**
     * Guards reads and writes of {@link #_videoPlayState}
     */
    private final Object _videoPlayStateLock = new Object();

    /**
     * Tracks whether the overlay is currently started, so that duplicate
     * start or stop calls are ignored.
     */
    private AtomicBoolean _isOverlayStarted;

    /**
     * Instantiates a new VideoOverlayTracker
     *
     * @param overlay The {@link Overlay} that was tapped by the user
     * @param sourceArticle The {@link Article} that was being viewed by the
     *            user
     * @param collectionElement The {@link CollectionElement} that led the user
     *            to the {@code sourceArticle}
     */
    public VideoOverlayTracker(Overlay overlay, Article sourceArticle,
            CollectionElement collectionElement) {
        super(overlay, sourceArticle, collectionElement);
        // The "mediaSettings" key also serves as the marker that trackVideoStart has run; stop,
        // pause and resume check for it before sending anything.
        _mediaMetrics = new ConcurrentHashMap<String, Object>();
        _videoPlayState = VideoPlayState.UNINITIALIZED;
        _isOverlayStarted = new AtomicBoolean(false);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Sends out an analytics event that the user has entered a video overlay.
     * Invokes super.trackStart() if this is not a duplicate call.
     */
    @Override
    public void trackStart(boolean isAutoPlay) {
        // compareAndSet lets only the first of repeated start calls reach super until a stop
        // resets the flag. Two concurrent callers cannot both pass.
        if (_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoPlay);
        }
    }

    /**
     * Sends out an analytics event that the user has left a video overlay
     */
    @Override
    public void trackStop() {
        // A stop is forwarded only after a start that got through; a stop with no start is
        // dropped.
        if (_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }

    /**
     * Sends out an analytics event that the user has started playing a video
     *
     * @param duration The duration of the video in milliseconds
     * @param timePlayedMilliseconds The time played in milliseconds
     */
    public void trackVideoStart(int duration, int timePlayedMilliseconds) {
        synchronized (_videoPlayStateLock) {
            // Settings are built once; a start after STOPPED reuses them and sends a fresh
            // VideoStart.
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(duration);
            }

            // Only PLAYING suppresses the event, so a start from PAUSED or STOPPED is sent again.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Progress is rounded up to whole seconds and stored as a Double: 1500 ms gives
                // 2.0, and 0 ms gives 0.0.
                _mediaMetrics.put("progress", Math.ceil(((double) timePlayedMilliseconds) / 1000));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }

    }

    /**
     * Sends an analytics event that the user has finished the video playback
     *
     * @param timePlayedMilliseconds the amount of time the user has watched the video in
     * milliseconds
     */
    public void trackVideoStop(int timePlayedMilliseconds) {
        // Without a prior trackVideoStart no event is sent, only a warning.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            // Repeated stops send a single VideoStop until a start or resume sets PLAYING again.
            if (_videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(((double) timePlayedMilliseconds) / 1000));
                _tracker.trackMedia("VideoStop", _mediaMetrics);
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }

    /**
     * Sends an analytics event that the user has paused the video
     *
     * @param timePlayedMilliseconds the amount of time since the user has started watching the
     * video
     */
    public void trackVideoPause(int timePlayedMilliseconds) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            // Once stopped, pause is ignored, so a VideoPause never follows a VideoStop.
            if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(((double) timePlayedMilliseconds) / 1000));
                _tracker.trackMedia("VideoPause", _mediaMetrics);
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }

    /**
     * Sends out an analytics event that the user has resumed playing the video
     *
     * @param timePlayedMilliseconds the amount of time since the user has started watching the
     * video
     */
    public void trackVideoResume(int timePlayedMilliseconds) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            // Resume sends from PAUSED or STOPPED. UNINITIALIZED never gets here because the guard
            // above returns first.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil(((double) timePlayedMilliseconds) / 1000));
                _tracker.trackMedia("VideoResume", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }

        }
    }

    /**
     * Initializes the _mediaMetrics map with a media settings object and some
     * other information about the video
     *
     * @param videoLength The length of the video to track
     */
    private void initializeMediaSettings(int videoLength) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            String videoName = (String) _overlayMetrics.getData("id");
            MediaSettings mediaSettings = Media.settingsWith(videoName,
                    Math.floor(((double) videoLength) / 1000), "Android Native Player",
                    "Android Native Player Id");
            // Milestones are percentages of the length, and segments are split on them.
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;

            _mediaMetrics.put("videoName", videoName);
            _mediaMetrics.put("mediaSettings", mediaSettings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }
}
