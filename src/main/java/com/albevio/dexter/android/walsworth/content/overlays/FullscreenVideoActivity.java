/*
 * Shows a video overlay in fullscreen, taking its view model from MediaPlaybackManager and sharing
 * playback state with the rest of the app through that model's seek time and playing flag. The
 * constructor injects dependencies, onCreate builds the views and wires the signals, and onStart
 * prepares the video. onReady then seeks to the saved position and may start playback, and onStop
 * saves progress and unprepares. onDestroy pushes the final state back and detaches the
 * playing-changed handler. Reaching the end of the video, a player error, the fullscreen button
 * and playback stopped by another sender all end in finish(), and analytics start, resume, pause
 * and stop events are sent along the way.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.VideoOverlayTracker;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.collectionview.model.AbstractContentViewModel;
import com.albevio.dexter.android.walsworth.collectionview.model.VideoOverlayViewModel;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Manages the display of a video in fullscreen.
 */
public class FullscreenVideoActivity extends DpsActivity
   implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
   CustomVideoView.OnReadyListener
{
   @Inject MediaPlaybackManager _mediaManager;
   @Inject ViewFactory _viewFactory;
   @Inject DeviceUtils _deviceUtils;

   private VideoOverlayViewModel _videoViewModel;
   private VideoOverlayTracker _tracker;
   private CustomVideoView _videoView;
   private FullscreenCustomVideoControls _videoControls;
   /**
    * Stays true until the first onReady, so a video that is not played in context starts on its
    * own only the first time it becomes ready.
    */
   private boolean _isFirstTimeBeingReady;
   /**
    * Set on every onStart; cleared when onReady starts playback, or when the first play press
    * sends the start events.
    */
   private boolean _needsAnalyticsStartEvent;
   /**
    * Set when playback ends while the activity is not resumed; onResume consumes it once and then
    * finishes.
    */
   private final AtomicBoolean _finishOnResume;
   /**
    * Records that onFinishedPlaying already sent the stop events, so onDestroy does not send them
    * a second time.
    */
   private boolean _isStopTracked;
   private Boolean _immersiveModeEnabled;   // lazily initialized

   private Signal.Handler<Void> _fullscreenButtonClickedHandler;
   private final Signal.Handler<Object> _isPlayingChangedHandler;
   private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler;
   private final Signal.Handler<Void> _deviceFlippedHandler;


   public FullscreenVideoActivity()
   {
      _videoView = null;
      _videoControls = null;
      _isFirstTimeBeingReady = true;
      _needsAnalyticsStartEvent = false;
      _finishOnResume = new AtomicBoolean(false);
      _immersiveModeEnabled = null;

      _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
      {
         @Override public void onDispatch(Void dispatchData)
         {
            // The fullscreen button in this activity means leaving fullscreen, so it simply closes
            // the activity.
            finish();
         }
      };

      _isPlayingChangedHandler = new Signal.Handler<Object>()
      {
         @Override public void onDispatch(Object senderData)
         {
            // Updates sent by this activity's own video view are ignored. Any other
            // sender that leaves the model not playing closes the video and then the activity.
            if (senderData != _videoView && !_videoViewModel.isPlaying())
            {
               // Playback was stopped elsewhere, so close this activity.
               _videoView.close();
               finish();
            }
         }
      };

      _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
      {
         @Override public void onDispatch(IPlayable.PlayState newState)
         {
            if (newState == IPlayable.PlayState.PLAYING)
            {
               // If playback did not start by itself after the last onStart, the first play press
               // sends the start events before the usual resume event.
               if (_needsAnalyticsStartEvent)
               {
                  _needsAnalyticsStartEvent = false;
                  _tracker.trackStart(false);
                  _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
               }

               _tracker.trackVideoResume(_videoView.getProgress());
               _videoView.play();
            }
            else if (newState == IPlayable.PlayState.PAUSED)
            {
               _tracker.trackVideoPause(_videoView.getProgress());
               _videoView.pause();
            }
            else
               throw new IllegalArgumentException("Unexpected play state: " + newState);
         }
      };

      _deviceFlippedHandler = new Signal.Handler<Void>()
      {
         @Override public void onDispatch(Void dispatchData)
         {
            adjustVideoControlsPositionInImmersiveMode();
         }
      };

      // Injection happens in the constructor, so the injected fields are already set when onCreate
      // runs.
      MainApplication.getApplication().getApplicationGraph().inject(this);
   }

   @Override
   public void onCreate(Bundle savedState)
   {
      super.onCreate(savedState);

      // Grab required information from the media playback manager.
      _videoViewModel = _mediaManager.getFullscreenVideoOverlay();

      // The manager must already hold the fullscreen overlay when this activity is launched;
      // otherwise creation fails here.
      if (_videoViewModel == null)
         throw new IllegalStateException("View model did not contain the video overlay");
      else
         _tracker = (VideoOverlayTracker)_videoViewModel.getTracker();

      // Added here and removed in onDestroy, so the handler only runs while this activity exists.
      _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
      final VideoOverlay overlay = _videoViewModel.model;

      // Create the views for this activity.
      ViewGroup rootView = _viewFactory.createFullscreenVideoView(this);
      this.setContentView(rootView);

      // Set up the video view.
      _videoView = (CustomVideoView)rootView.findViewById(R.id.videoView);
      _videoView.setDataUri(overlay.uri);
      _videoView.addOnReadyListener(this);
      _videoView.addOnFinishedListener(this);
      _videoView.addOnErrorListener(this);

      _videoView.setOnClickListener(new View.OnClickListener()
      {
         @Override public void onClick(View view)
         {
            // The model is checked on every click.
            if (_videoViewModel.model.allowPause)
               toggleControlVisibility();
         }
      });

      // Set up the fullscreen video controls.
      _videoControls = (FullscreenCustomVideoControls)rootView.findViewById(R.id.videoControls);
      _videoControls.setCustomVideoView(_videoView);
      // The controls start hidden and are shown only by tapping the video, which calls
      // toggleControlVisibility.
      _videoControls.setVisibility(View.INVISIBLE);
      _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
      _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
      _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

      // If the video had already played to its end, start over.
      if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
         _videoViewModel.reset();

      // Reposition the controls when the device is flipped.
      this.getDeviceFlippedSignal().add(_deviceFlippedHandler);
   }

   @Override
   public void onReady()
   {
      adjustVideoControlsPositionInImmersiveMode();

      // Seek to the saved position and update the seek bar.
      final int seekTime = _videoViewModel.getSeekTime();
      _videoView.seekTo(seekTime, true);
      _videoControls.setSeekBarProgress(seekTime);

      // Playback starts if the model says it was playing, for example after a rotation saved by
      // onStop, or on the first ready of a video that is not played in context. After the activity
      // was backgrounded, onStop stored false and the first-ready flag is already cleared, so the
      // user has to press play.
      if (_videoViewModel.isPlaying() ||
          (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
      {
         // Cleared so that the next play press does not send the start events again.
         _needsAnalyticsStartEvent = false;

         if (!_videoViewModel.model.playInContext)
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
         else
            _tracker.trackVideoResume(_videoView.getProgress());

         _videoView.play();
      }

      _isFirstTimeBeingReady = false;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      adjustVideoControlsPositionInImmersiveMode();
   }

   @Override
   public void onFinishedPlaying()
   {
      _tracker.trackVideoStop(_videoView.getProgress());
      _tracker.trackStop();
      _isStopTracked = true;

      // The finished position is stored before reset(), so that onCreate can compare it with the
      // seek time and start the video over.
      _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
      _videoViewModel.reset();

      // finish() is only called while the activity is resumed; otherwise the request waits in
      // _finishOnResume until onResume.
      if (isActivityResumed())
         finish();
      else
         _finishOnResume.set(true);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      _needsAnalyticsStartEvent = true;

      // Load the video we need to play. Even if we're going to start playing it,
      // we'll wait until CustomVideoView.OnReadyListener.onReady() is called before we
      // call play().
      _videoView.prepare();
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // compareAndSet clears the flag as it reads it, so one finished playback leads to exactly
      // one finish().
      if (_finishOnResume.compareAndSet(true, false))
         finish();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The state is dispatched only when the activity is really closing, not when it is rebuilt
      // after a configuration change. Passing _videoView as the sender makes this activity's own
      // playing-changed handler ignore the update.
      if (this.isFinishing())
      {
         // Push the final playback state back to the view model.
         _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
         _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

         // The stop events are only sent for videos not played in context, and only if
         // onFinishedPlaying has not already sent them.
         if (!_videoViewModel.model.playInContext && !_isStopTracked)
         {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
         }
      }

      _videoView.close();
      _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
   }

   @Override
   public void finish()
   {
      // Disable the exit animation.
      super.finish();
      overridePendingTransition(0, 0);
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      // Recreating the activity runs onCreate again, which reads the current fullscreen overlay
      // from the manager.
      recreate();
   }

   @Override
   public void onError(MediaPlayer mediaPlayer, int what, int extra)
   {
      DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
      // An error is handled like the end of playback: the stop events are tracked, the model is
      // reset and the activity closes.
      this.onFinishedPlaying();
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      // The touch is passed on first, so the controls still get it before the hide timer is
      // changed.
      boolean result = super.dispatchTouchEvent(ev);

      // While the controls are visible, pause the hide timer for the duration of a touch.
      if (_videoControls.getVisibility() == View.VISIBLE)
      {
         if (ev.getAction() == MotionEvent.ACTION_DOWN)
            _videoControls.setHideTimerEnabled(false);
         else if (ev.getAction() == MotionEvent.ACTION_UP)
            _videoControls.setHideTimerEnabled(true);
      }

      return result;
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      if (_videoView.isPrepared())
      {
         // The progress is saved without dispatching; onDestroy dispatches the final values if the
         // activity is finishing.
         _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

         // Keep the playing state only across configuration changes or when finishing.
         if (this.isChangingConfigurations() || this.isFinishing())
            _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
         else
            _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
      }

      // Playback is paused before unprepare(), so the analytics record a pause at the current
      // position.
      if (_videoView.getState() == CustomVideoView.State.PLAYING)
      {
         _tracker.trackVideoPause(_videoView.getProgress());
         _videoView.pause();
      }

      _videoView.unprepare();

      // Leaving for any other reason, such as being sent to the background, ends the analytics
      // session. onStart then sets _needsAnalyticsStartEvent again, so the next play press starts
      // a new one.
      if (!this.isChangingConfigurations() && !this.isFinishing())
      {
         _tracker.trackVideoStop(_videoView.getProgress());
         _tracker.trackStop();
      }
   }

   private void toggleControlVisibility()
   {
      // Every tap that toggles the controls calls trackStart(false), whether it shows or hides
      // them.
      _tracker.trackStart(false);

      if (_videoControls.getVisibility() == View.VISIBLE)
      {
         // The hide timer is turned off before hiding and turned on only after showing, so it runs
         // only while the controls are visible.
         _videoControls.setHideTimerEnabled(false);
         _videoControls.setVisibility(View.INVISIBLE);
      }
      else
      {
         _videoControls.setVisibility(View.VISIBLE);
         _videoControls.setHideTimerEnabled(true);
      }
   }

   @SuppressLint("NewApi")
   private void adjustVideoControlsPositionInImmersiveMode()
   {
      // Outside immersive mode the controls keep the layout given by the view factory.
      if (isImmersiveModeEnabled())
      {
         // Get the total device screen size.
         Point deviceScreenSize = new Point();
         this.getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

         // Build new layout params for the fullscreen controls.
         RelativeLayout.LayoutParams videoControlParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, _videoControls.getHeight());

         // The controls are pinned to the bottom of the real screen: with a screen height of 1920
         // and controls 150 high, topMargin is 1770, and a bottom navigation bar 144 high brings
         // it to 1626.
         videoControlParams.topMargin = deviceScreenSize.y - _videoControls.getHeight();

         // Leave room for the soft navigation bar, depending on where it is.
         switch (_deviceUtils.getSoftNavigationBarPosition(this))
         {
         case BOTTOM:
            videoControlParams.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
            break;

         // When the navigation bar sits on a side, the controls are shortened on that side instead
         // of being moved up.
         case RIGHT:
            videoControlParams.leftMargin = 0;
            videoControlParams.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
            break;

         case LEFT:
            videoControlParams.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
            videoControlParams.rightMargin = 0;
            break;

         default:
            break;
         }

         // Adjust the fullscreen controls.
         _videoControls.setLayoutParams(videoControlParams);
      }
   }

   private boolean isImmersiveModeEnabled()
   {
      // The result is worked out on the first call and then cached; null means it has not been
      // asked yet.
      if (_immersiveModeEnabled == null)
         _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);

      return _immersiveModeEnabled;
   }
}
