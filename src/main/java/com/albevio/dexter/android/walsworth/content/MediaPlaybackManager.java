/*
 * Singleton broadcast receiver that tracks one foreground playable in focus and one background
 * audio playable. Setting either one stops and releases the current playables according to flags.
 * The background playable is mirrored to a RemoteControlClient with metadata and play state, and
 * playback-state changes update the notification through MediaUtils. The foreground playable is
 * tied to a fragment's stopped signal. The receiver pauses audio when output becomes noisy and
 * maps media-button key-ups to background audio actions.
 */
package com.albevio.dexter.android.walsworth.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.collectionview.model.VideoOverlayViewModel;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.content.overlays.AudioPlayable;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages playback of playable content: the foreground content in focus and background audio.
 */

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

  private VideoOverlayViewModel _fullscreenVideoOverlay = null;
  private IPlayableContent _foregroundPlayable = null;
  /**
   * Static, so every instance of this class shares one background playable.
   */
  private static AudioPlayable _backgroundAudioPlayable = null;
  private RemoteControlClient _backgroundAudioRemoteControlClient = null;

  @Inject MediaUtils _mediaUtils;

  private CollectionFragment _fragment = null;

  @Inject
  public MediaPlaybackManager() {
    // When the application exists, the instance injects itself from the application graph;
    // otherwise _mediaUtils stays null until some other injection sets it.
    Context appContext = MainApplication.getApplication();

    if (appContext != null) {
      final MainApplication app = MainApplication.getApplication();
      app.getApplicationGraph().inject(this);
    }
  }

  public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel overlay) {
    _fullscreenVideoOverlay = overlay;
  }

  public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
    return _fullscreenVideoOverlay;
  }

  // set the playable content in focus (might be null)
  public void setFocusContent(IPlayableContent playable, CollectionFragment fragment) {

    // Nothing changes when the same playable is set again, including the fragment, even if a
    // different one is passed.
    if (_foregroundPlayable != playable) {
      // A non-null new focus stops background audio as well; clearing focus with null stops only
      // the foreground.
      stopPlayables(playable != null, true);
      _foregroundPlayable = playable;

      if(_fragment != fragment){
        if(_fragment != null){
          // Unregisters from the old fragment so its stop no longer pauses the new content.
          _fragment.getStoppedSignal().remove(_fragmentPausedHandler);
        }

        _fragment = fragment;
        if(fragment != null){
          _fragment.getStoppedSignal().add(_fragmentPausedHandler);
        }
      }
    }
  }

  public void setBackgroundAudioPlayable(AudioPlayable audioPlayable) {

    if (_backgroundAudioPlayable != audioPlayable) {

      // The old background audio is always stopped; the foreground is stopped only when new audio
      // is set.
      stopPlayables(true, audioPlayable != null);

      if(_backgroundAudioPlayable != null) {
        // Detaches the listener so the outgoing playable no longer drives the notification.
        _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
      }

      _backgroundAudioPlayable = audioPlayable;

      if(_backgroundAudioPlayable != null) {
        _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
        // Fires once immediately so the notification reflects the new playable's current state. At
        // this point the remote control client may still be the previous one or null.
        _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
      }
    }

    // This block runs on every call, even when the playable is unchanged, registering a client and
    // rewriting its metadata.
    if (_backgroundAudioPlayable != null) {

      _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

      String info = _backgroundAudioPlayable.getDisplaySubtext();

      // Author, artist and album all take the same display subtext.
      RemoteControlClient.MetadataEditor metadataEditor = _backgroundAudioRemoteControlClient.editMetadata(true)
          .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
          .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, info)
          .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, info)
          .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, info)
          .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());

      metadataEditor.apply();
      // Reports playing here regardless of the playable's actual state; the listener corrects it
      // on the next state change.
      _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    } else if (_backgroundAudioRemoteControlClient != null) {
      _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
      _backgroundAudioRemoteControlClient = null;
    }
  }

  // Stop the playable content in focus and/or background
  private void stopPlayables(boolean background, boolean foreground) {

    // The background reference is not cleared here; callers reassign it right after.
    if (_backgroundAudioPlayable != null && background) {
      _backgroundAudioPlayable.getPlayDelegate().pause();
      _backgroundAudioPlayable.getPlayDelegate().release();
    }

    if (_foregroundPlayable != null && foreground) {
      _foregroundPlayable.getPlayDelegate().pause();
      _foregroundPlayable.getPlayDelegate().release();
      // Cleared so a later call does not pause or release the same foreground playable again.
      _foregroundPlayable = null;
    }
  }

  public IPlayableContent getFocusContent() {
    return _foregroundPlayable;
  }

  public AudioPlayable getBackgroundAudioPlayable() {
    return  _backgroundAudioPlayable;
  }

  // Resets and releases the playable content in focus when focus changes
  public void onFocusEntityChanged() {
    if (_foregroundPlayable != null) {
      // Uses reset rather than pause, and leaves background audio untouched.
      _foregroundPlayable.getPlayDelegate().reset();
      _foregroundPlayable.getPlayDelegate().release();
      _foregroundPlayable = null;
    }
  }

  private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener(){
    @Override
    public void onPlayStateChange(IPlayableContent playableContent, IPlayable.PlayState playState) {

      // Callbacks from playables other than the current background one are ignored.
      if(_backgroundAudioPlayable == playableContent){
        _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
        if(_backgroundAudioRemoteControlClient != null){
          // Every state other than PLAYING is reported as paused.
          _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
      }
    }
  };

  // Pauses and releases the foreground playable when the fragment stops,
  // unless the activity is only changing configuration.
  private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void value) {
      // Does nothing while the activity is missing or only changing configuration, so playback
      // survives rotation.
      if (_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations() && _foregroundPlayable != null) {
        _foregroundPlayable.getPlayDelegate().pause();
        _foregroundPlayable.getPlayDelegate().release();

        // The reference is dropped only when the activity is finishing; otherwise the released
        // playable stays in focus.
        if (_fragment.getActivity().isFinishing()) {
          _foregroundPlayable = null;
        }
      }
    }
  };

  @Override
  public void onReceive(Context context, Intent intent) {

    final String intentAction = intent.getAction();
    // Read for every intent but only used in the media-button branch.
    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {

      // true if an AudioPlayable
      if (_foregroundPlayable instanceof AudioPlayable) {
        final IPlayable playable = _foregroundPlayable.getPlayDelegate();
        AudioOverlay overlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
        DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);

        playable.pause();
      }

      if (_backgroundAudioPlayable != null) {
        DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
        _backgroundAudioPlayable.getPlayDelegate().pause();
      }
    } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && _backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
      String action = null;
      switch (keyEvent.getKeyCode()) {
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        action = "TOGGLE_BACKGROUND_AUDIO";
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        action = "PLAY_BACKGROUND_AUDIO";
        break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        action = "PAUSE_BACKGROUND_AUDIO";
        break;
      case KeyEvent.KEYCODE_MEDIA_STOP:
        action = "STOP_BACKGROUND_AUDIO";
        break;
      }

      // Key codes outside the five listed are ignored.
      if (action != null) {
        _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, action);
      }
    }
  }
}
