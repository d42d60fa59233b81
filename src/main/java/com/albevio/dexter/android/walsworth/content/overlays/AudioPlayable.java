/*
 * Plays one audio overlay through an Android MediaPlayer and exposes play, pause, reset, release
 * and volume through an anonymous ContentPlayDelegate subclass whose overrides manage the player.
 * Playback starts lazily: the first play() registers this object with MediaPlaybackManager,
 * creates the player and prepares it asynchronously. onPrepared then seeks to the saved position
 * and starts only if the delegate still reports PLAYING. Overlay actions, completion and
 * audio-focus changes all route back through the same delegate. While audio plays, a
 * self-rescheduling runnable polls the position and reports it to an optional ProgressListener.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.PauseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StartOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StopOverlayAction;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.content.IPlayableContent;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.delegates.ContentPlayDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IOverlayActionTarget;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.utils.MediaUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

public class AudioPlayable implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        IPlayableContent,
        IOverlayActionTarget {
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;

    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;

    private final Article _article;
    private final CollectionFragment _fragment;

    /**
     * Number of pause points in the audio; when positive, onPrepared uses it to shorten the
     * progress polling interval.
     */
    private final int _pauseAssetCount;

    private ProgressListener _progressListener = null;
	private int _progressUpdateInterval = 314; // default to an arbitrary interval
    /**
     * Last known playback position in milliseconds. Release saves it so the next preparation
     * resumes there, and reset sets it to 0 so the next play starts from the beginning.
     */
    private int _seekProgress = 0;
    /**
     * Zero until a player is prepared, then the duration the player reports in milliseconds; it is
     * kept after release, so progress reports still carry it.
     */
    private int _duration = 0;

    /**
     * Null until the first play() and again after release or reset; the next play() creates a new
     * player.
     */
    private MediaPlayer _mediaPlayer = null;

    /**
     * Records whether requestAudioFocus was granted, so abandonFocus gives focus back only once.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * Set in onPrepared for the current player only; starting, setting the volume and progress
     * polling all wait for it.
     */
    private boolean _isMediaPlayerPrepared = false;





    public AudioPlayable(Article article, AudioOverlay overlay, int pauseAssetCount,
    		ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaManager, CollectionFragment fragment) {
		_pauseAssetCount = pauseAssetCount;
		_threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaManager;
        _article = article;
        _fragment = fragment;

        _audioOverlay = overlay;


        // Each override first lets the base delegate accept or reject the change and then applies
        // it to the MediaPlayer; play, pause, release and reset throw
        // CalledFromWrongThreadException when called off the main thread.
        _playDelegate = new ContentPlayDelegate(this) {

			@Override
            public boolean play() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                // Once the base accepts play there are three cases. With no player yet, one is
                // built and prepared, and onPrepared starts it. A prepared, idle player gets focus
                // and starts now. A player still preparing is left alone, because onPrepared sees
                // the PLAYING state.
                if (super.play()) {
                    if (_mediaPlayer == null) {
                        try {
                        	DpsLog.d(DpsLogCategory.AUDIO,
                                			"Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
                                			_audioOverlay.continuePlayingInBackground,
                                			_audioOverlay.id);
                        	
                            // Background overlays are handed to the manager as the background
                            // playable; all others become the focus content of the fragment.
                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);

                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Preparation is asynchronous; onPrepared or onError follows later on
                            // the callback.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                        	DpsLog.e(DpsLogCategory.AUDIO,
                                			e,
                                			"Failed to setDataSource for overlay %s",
                                			_audioOverlay.id);

                            // After any setup failure, reset zeroes the saved position and frees
                            // the half-built player; release then frees it if reset did not.
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }

                    return true;
                }

                return false;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                if (super.pause()) {
                    // A player that is still preparing is not touched here, because onPrepared
                    // starts playback only when the delegate reports PLAYING.
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    	DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    return true;
                }

                return false;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();

                if (_mediaPlayer != null) {
                	DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    // The listener hears "not playing" with the last polled position before the
                    // player's actual position is read back.
                    if (_progressListener != null) {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    // Saving the position lets a later play() resume, since onPrepared seeks the
                    // new player to _seekProgress.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // The position is cleared before the base check, so the listener hears 0 and the
                // next play starts from the beginning even when super.reset() returns false.
                _seekProgress = 0;

                if (_progressListener != null) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if (super.reset()) {
                	DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

                    if (_mediaPlayer != null) {
                        // Unlike release, this path doesn't read the position back, so
                        // _seekProgress stays 0.
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }

                    return true;
                }

                return false;
            }

            @Override
            public boolean changeVolume(float volume) {
                if (super.changeVolume(volume)) {
                    // A player that isn't prepared yet gets its volume later, when onPrepared
                    // applies the delegate's getVolume().
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }

                    return true;
                }

                return false;
            }
        };
    }







    /**
     * A non-null listener gets an immediate report; the runnable repeats only while audio is
     * playing.
     */
    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;

        if (_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }






    /**
     * Reached only with a prepared player, from play() or onPrepared. If focus is denied, the
     * delegate is paused instead of starting the player.
     */
    private void gainFocusAndStartPlaying() {
    	DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            // Starting playback restarts the polling loop, which ends each time it finds the
            // player idle.
            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            _playDelegate.pause();
        }
    }

    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }








    /**
     * Falls back to the overlay id when the article title is null or only whitespace, so a title
     * of "  " yields the id; either result is trimmed.
     */
    public String getDisplayTitle() {
        String articleTitle = _article.getTitle();

        if (articleTitle == null || articleTitle.trim().isEmpty()) {
            articleTitle = _audioOverlay.id;
        }

        return articleTitle.trim();
    }

    public String getDisplaySubtext() {
        return "placeholder subtext";
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }






    /**
     * IPlayableContent
     */

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }






    /**
     * IOverlayActionTarget
     */
    @Override
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
        // Only start, pause and stop actions do anything. Stop calls reset and then release: reset
        // frees the player and zeroes the position, so release finds nothing left to save.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }






    /**
     * MediaPlayer.OnPreparedListener
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored, for example one that
        // was released and replaced while it was preparing.
        if (mp != null && _mediaPlayer == mp) {
        	DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();

			// update twice per pause point, but at least every 314 ms
            if (_duration > 0 && _pauseAssetCount > 0) {
                // Example: 10000 ms with 4 pause points gives 10000 / 4 / 2 = 1250, so 314 is
                // kept; 2000 ms with 10 pause points gives 100 ms.
                _progressUpdateInterval = Math.min(314, ( _duration / _pauseAssetCount) / 2);
            }

            // Resumes from the position saved by release, or from 0 after reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // Only a delegate still in PLAYING starts; a pause issued during preparation leaves
            // the prepared player idle until the next play().
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
            }
        }
    }






    /**
     * MediaPlayer.OnCompletionListener
     */

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The natural end of the audio zeroes the position and frees the player, so the next play
        // starts over.
        if (mp != null && _mediaPlayer == mp) {
        	DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _playDelegate.reset();
            _playDelegate.release();
        }
    }






    /**
     * MediaPlayer.OnErrorListener
     */

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO,
                		"An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
                		what,
                		extra,
                		_audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion, which resets and releases this
        // overlay.
        return false;
    }






    /**
     * AudioManager.OnAudioFocusChangeListener
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking and restoring go through changeVolume, so a player that is not prepared yet
        // picks up the level in onPrepared. Permanent loss also releases the player, which saves
        // its position for a later play; transient loss only pauses.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            	DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            	DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            	DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;
                
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            	DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
            	break;
        	
           default:
        	   DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
        }
    }







    /**
     * Progress listener runnable for updating progress
     */

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run reports once and schedules the next run after _progressUpdateInterval ms
            // only while playing, so pausing or releasing ends the loop until another
            // postOnUiThread call restarts it.
            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {

                    boolean isPlaying = false;

                    try {
                        // If the player throws IllegalStateException, isPlaying stays false, so
                        // the last position is reported and polling stops.
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        //ignore exception
                    }

                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);

                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                } else {
                    // Without a prepared player, the saved position is reported as not playing,
                    // for example right after setProgressListener is called during preparation.
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }
        }
    };






    /**
     * ProgressListener
     */

    public interface ProgressListener {
        /**
         * Position and duration are in milliseconds as MediaPlayer reports them; duration is 0
         * until the first preparation.
         */
        void onProgress(boolean isPlaying, int currentPosition, int duration);
    }
}
