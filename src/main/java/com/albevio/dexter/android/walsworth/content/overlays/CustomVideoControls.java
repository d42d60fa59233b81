package com.albevio.dexter.android.walsworth.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Controls overlay for a CustomVideoView. It reports play and fullscreen clicks through signals,
 * keeps the seek bar in step with playback, and hides itself after a period without interaction.
 */
public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener
{
    protected CustomVideoView _videoView;

    /**
     * These two fields are package-private so the generated adapter in this package can assign
     * them. Making them private would break injection.
     */
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ViewFactory _viewFactory;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final ImageView _togglePlayButton;
    private final ImageView _fullscreenButton;
    private final SeekBar _seekBar;
    private boolean _wasPlaying;
    /**
     * Applied in onReady. It stays 0 if setSeekBarProgress is never called.
     */
    private int _seekToWhenReady = 0;

    private Runnable _hideControlsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // INVISIBLE keeps the layout space. While the controls are not VISIBLE,
            // setHideTimerEnabled does nothing.
            CustomVideoControls.this.setVisibility(View.INVISIBLE);
        }
    };

    public enum FullscreenState
    {
        YES,
        NO
    }

    public CustomVideoControls(Context context, AttributeSet attr)
    {
        // Injection must come first because the signals below are created from the injected
        // _signalFactory.
        super(context, attr);

        // Inject
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        // Signals
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // Inflate
        _viewFactory.inflateVideoControls(getContext(), this);

        // Initialize UI elements
        _togglePlayButton = (ImageView) dpsFindViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks made before a video view is attached are ignored and do not restart the
                // hide timer.
                if (_videoView != null)
                {
                    if (_videoView.isPlaying())
                    {
                        // The dispatched value is the requested state, the opposite of the current
                        // one. Listeners do the actual play or pause; this class does not call
                        // play or pause here.
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    }
                    else
                    {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }
                    
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageView) dpsFindViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A Void signal carries no payload, so null is the only possible value.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) dpsFindViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Sets a new {@link CustomVideoView} to control. The listeners are removed from the previous video view, if any,
     * and this instance is registered as {@link CustomVideoView.OnReadyListener},
     * {@link CustomVideoView.OnProgressListener} and {@link CustomVideoView.OnPlayStateChangeListener} on the new one.
     *
     * @param videoView
     *            The video view to control
     */
    public void setCustomVideoView(CustomVideoView videoView)
    {
        // Detach from the old view so its callbacks no longer move this seek bar or these icons.
        if (_videoView != null)
        {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        // videoView must be non-null, or the listener calls below throw NullPointerException.
        _videoView = videoView;

        // For when the video is ready
        _videoView.addOnReadyListener(this);

        // For when the video is progressing
        _videoView.addOnProgressListener(this);

        // For when the video play state changes
        _videoView.addOnPlayStateChangeListener(this);
    }

    /**
     * Get the progress of the seek bar
     *
     * @return the progress of the seek bar
     */
    public int getSeekBarProgress()
    {
        return _seekBar.getProgress();
    }
    
    public void setSeekBarProgress(int progress)
    {
        // In case the call to this happens before the seek bar is marked ready, store the progress. It may be overridden by
        // another call to this method later, but it will be used if there is no override.
        _seekToWhenReady = progress;
        // Now actually attempt to set the position
        _seekBar.setProgress(progress);
    }

    /**
     * Enable the control hide timer
     *
     * <p>
     * While the controls are visible and the timer is enabled, they are hidden after 4 seconds.
     * </p>
     *
     * @param enable
     *            whether to enable the timer
     */
    public void setHideTimerEnabled(boolean enable)
    {
        // If the controls are being shown
        if (getVisibility() == View.VISIBLE)
        {
            // Calls made while the controls are hidden are ignored, including disabling the timer.
            if (enable)
            {
                // Hide the video controls after 4 seconds
                removeCallbacks(_hideControlsRunnable);
                // Cancelling first leaves at most one pending hide, so each call restarts the full
                // 4000 ms countdown.
                postDelayed(_hideControlsRunnable, 4000);
            }
            else
            // Disable the timer
            {
                removeCallbacks(_hideControlsRunnable);

            }
        }
    }

    /**
     * Set the fullscreen state
     *
     * <p>
     * When the state is {@link FullscreenState#YES YES}, the fullscreen button's icon is set to
     * {@link R.drawable#ic_video_collapse ic_video_collapse}. If it is otherwise {@link FullscreenState#NO NO}, the
     * icon is set to {@link R.drawable#ic_video_expand ic_video_expand}.
     * </p>
     *
     * @see FullscreenState
     * @param state
     *            the fullscreen state
     */
    void setFullscreenState(FullscreenState state)
    {
        if (state == null)
        {
            throw new IllegalArgumentException("State must be non-null!");
        }

        // Set the fullscreen icon
        if (state == FullscreenState.YES)
        {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_collapse));
        }
        else
        {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_expand));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
    {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal()
    {
        return _fullscreenClickedSignal;
    }

    // Looks up a child view by id
    public View dpsFindViewById(int id)
    {
        return findViewById(id);
    }

    // OnReadyListener method
    @Override
    public void onReady()
    {
        if (_videoView != null)
        {
            // The max equals the duration, so seek bar progress is in the same units that seekTo
            // receives.
            _seekBar.setMax(_videoView.getDuration());
            // This must follow setMax because SeekBar clamps progress to [0, max]. For example,
            // with the default max of 100, a stored 5000 set earlier would have become 100.
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    // OnProgressListener method
    @Override
    public void onProgress(int progress)
    {
        // This change has fromUser false, so onProgressChanged does not seek back.
        _seekBar.setProgress(progress);
    }

    // OnPlayStateChangeListener method
    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
    {
        Resources resources = getResources();

        if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES)
        {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
        }
        else
        {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
        }
    }

    // OnSeekBarChangeListener methods

    /**
     * Seek the video view to the position in the seek bar if the change is by the user
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // If there's a videoview and the user has made a change
        if (_videoView != null && fromUser)
        {
            // Seek to the new progress
            _videoView.seekTo(_seekBar.getProgress(), true);

            // Reset the hide controls timer
            setHideTimerEnabled(true);
        }
    }

    /**
     * Pause the video view while scrubbing
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // If there's a videoview
        if (_videoView != null)
        {
            if (_videoView.getState() == CustomVideoView.State.PLAYING)
            {
                // This is set only when playback was actively PLAYING, so a scrub that starts
                // while paused does not resume playback.
                _wasPlaying = true;
            }

            // Pause
            _videoView.pause();
        }
    }

    /**
     * Start the video view again if it was playing prior to pausing for scrubbing
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // If there's a videoview
        if (_videoView != null)
        {
            // If it was playing
            if (_wasPlaying)
            {
                // Start playing again
                _videoView.play();
            }

            // Reset here so the next scrub starts from a clean state.
            _wasPlaying = false;
        }
    }
}
