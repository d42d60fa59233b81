/*
 * Shows one video overlay sized to its model's bounds, either playing the video inside the page
 * through a CustomVideoView or handing it to FullscreenVideoActivity. Play, pause and reset
 * requests from taps, the controls' toggle, overlay actions, the lifecycle delegate and the view
 * model's signals go through _playDelegate, whose overrides let the base ContentPlayDelegate judge
 * each request and then run the matching private method on the UI thread. _lifecycleDelegate calls
 * prepare to subscribe to the view model when the overlay is near or in view, and unload to close
 * the player when it goes far or loses focus. _hasPlayedSinceLastReset and
 * _currentExecutionDelegate carry state across these paths, and injection must finish before
 * initView runs.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.OverlayTracker;
import com.albevio.dexter.android.walsworth.analytics.VideoOverlayTracker;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.PauseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StartOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StopOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.model.AbstractContentViewModel;
import com.albevio.dexter.android.walsworth.collectionview.model.VideoOverlayViewModel;
import com.albevio.dexter.android.walsworth.content.IPlayableContent;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.delegates.ContentPlayDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IOverlayActionTarget;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Acts as its own video-view listener, but initView registers it on the video view only for
 * in-context playback.
 */
public class VideoOverlayView extends FrameLayout
    implements IOverlayView, HasOnDoubleTapListener, HasOnGestureListener,
    IPlayableContent,
    CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
    CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener,
    IOverlayActionTarget
{
    /**
     * Filled by the inject call in the constructor; initView and the delegates need them, so that
     * call must come first.
     */
    @Inject ViewFactory _viewFactory;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final VideoOverlayViewModel _videoViewModel;
    private final VideoOverlayTracker _tracker;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Assigned only in initView when the model has bounds and plays in context; otherwise
     * _videoView stays null, and the controls and container also stay null when bounds are
     * missing.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;

    /**
     * Keeps prepare and unload balanced: handlers are added once and removed only if added.
     */
    private boolean _listeningToViewModel = false;

    // This will be set to null if the user resets content while we are hiding controls or monitoring progress.
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;

    /**
     * True if the user has played the video since the last reset.
     */
    private boolean _hasPlayedSinceLastReset = false;

    /**
     * True only while launchFullScreenActivity runs, so a release executing during the hand-off
     * skips the stop tracking.
     */
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                            VideoOverlayViewModel videoViewModel, SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _videoViewModel = videoViewModel;

        // Fills the @Inject fields; _viewFactory is needed by initView just below, and
        // _threadUtils and _executor are needed by the delegates.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The cast requires the view model's tracker to be a VideoOverlayTracker, or a
        // ClassCastException is thrown here.
        _tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override lets the base delegate decide whether the change is allowed, then hands
        // the view's private method of the same name to _threadUtils.runOnUiThread; the returned
        // flag reports whether the request was accepted.
        _playDelegate = new ContentPlayDelegate(this) {

            @Override
            public boolean play() {
                boolean canPlay = super.play();

                // A refusal from the base delegate only stops in-context playback. Example:
                // playInContext false and super.play() false still posts play and returns true, so
                // a fullscreen-only overlay can still open the fullscreen activity.
                if (!canPlay && _videoViewModel.model.playInContext) {
                    return false;
                }

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.play();
                    }
                });

                return true;
            }

            public boolean pause() {
                if (super.pause()){
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });

                    return true;
                }

                return false;
            }

            // Unlike pause and reset, the view's release is posted whatever the base delegate did.
            public void release() {
                super.release();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            public boolean reset() {
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });

                    return true;
                }

                return false;
            }

            public boolean changeVolume(float volume)
            {
                return super.changeVolume(volume);
            }
        };

        // Turns proximity events into resource work: near or in view calls prepare, leaving the
        // far range closes the player through unload, and losing focus resets playback before
        // unloading.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this,
            _collectionContext.getOverlayBindingActionService(),
            _videoViewModel.model.autoStart,
            _videoViewModel.model.autoStartDelay, _collectionContext, _executor, signalFactory)
        {
            public void onNear(int subPriority, WindowLocation windowLoc) {
                super.onNear(subPriority, windowLoc);

                prepare();
            }

            public void onInView() {
                super.onInView();

                // The view is tracked only when the base delegate's state differs from its
                // previous state, so repeated in-view calls count once.
                if (_prevState != _state) {
                    _tracker.trackView();
                }

                prepare();
            }

            @Override
            public void onAutoStart() {
                // Auto start is tracked with true, then runs through the same play delegate as a
                // user play, so it still requires IN_VIEW.
                _tracker.trackStart(true);
                getPlayDelegate().play();
            }

            public void onExitFar() {
                super.onExitFar();

                unload();
            }

            public void onUnfocus() {
                super.onUnfocus();

                _playDelegate.reset();
                unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL unconditionally.
                return IContentLifecycle.ReadyState.FULL;
            }

            // While PLAYING, the && short-circuits, so super is never called, the blocker is not
            // recorded and false is returned.
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // Don't allow visibility to change while we are playing videos.
                return _playDelegate.getPlayState() != IPlayable.PlayState.PLAYING && super.addVisibilityBlocker(blocker);
            }
        };

        // If the view model is already in a playing state, resume play.
        if (_videoViewModel.isPlaying()) {
            // The posted private play returns early unless the lifecycle is already IN_VIEW when
            // it runs.
            _playDelegate.play();
        }
    }

    private void initView()
    {
        // Without bounds for the current orientation nothing is inflated, leaving _videoView,
        // _videoControls and _videoContainer null.
        if (_videoViewModel.model.bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(),
                                                                       _videoViewModel.model.bounds.height());

        setLayoutParams(layout);

        // The layout inflated here must contain the videoControls and videoContainer ids and, for
        // in-context playback, the videoView id that the lookups below cast.
        _viewFactory.inflateVideoOverlayView(getContext(), this);

        _videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);

        // Fullscreen-only overlays keep the controls but get no video view, so the toggle and
        // fullscreen control signals are never connected for them.
        if (_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);

            _videoView.setDataUri(_videoViewModel.model.uri);

            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            _videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));

            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

            // Taking media focus is tied to player creation, which the handler does through
            // _mediaManager.
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = dpsFindViewById(R.id.videoContainer);
        // Both start invisible: playVideo shows the container, and a single tap may show the
        // controls.
        _videoContainer.setVisibility(INVISIBLE);

        _videoControls.setVisibility(INVISIBLE);
    }

    public View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Subscribes to the view model's seek and playing signals at most once, so changes dispatched
     * on the shared model by other senders reach this view while it is near or in view.
     */
    private void prepare() {
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

            _listeningToViewModel = true;
        }
    }

    /**
     * Closes the player on every call, but removes the handlers only if prepare added them;
     * fullscreen-only overlays do nothing here.
     */
    public void unload() {
        if (_videoViewModel.model.playInContext) {
            _videoView.close();
            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

                _listeningToViewModel = false;
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int type) {
        // Disallow layer type changes.
        return false;
    }

    /**
     * Reports zero for every lifecycle state.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    /**
     * Reached through the play delegate. A play requested before the overlay is IN_VIEW is
     * dropped, not queued.
     */
    private void play() {
        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }

        _tracker.trackStart(false);

        // Any pending overlay action is cancelled, not completed, and then forgotten.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = true;

        // Manually start the lifecycle delegate.
        _lifecycleDelegate.manuallyStart();

        // Out-of-context overlays never play inline; each play opens the fullscreen activity.
        if (_videoViewModel.model.playInContext) {
            playVideo();
        }
        else
        {
            launchFullScreenActivity();
        }
    }

    /**
     * Decides whether fullscreen starts playing: the model's flag by default, the inline view's
     * own state when it is prepared, and always true for fullscreen-only overlays. Example: a
     * prepared inline view in PAUSED yields false even if the model still says playing.
     */
    private void launchFullScreenActivity() {
        boolean startPlayingWhenFullscreenOpens = _videoViewModel.isPlaying();

        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared()) {
                startPlayingWhenFullscreenOpens = _videoView.getState() == CustomVideoView.State.PLAYING;
            }

            // The inline view is paused so it does not keep playing behind the fullscreen
            // activity.
            _videoView.pause();
        }
        else {
            startPlayingWhenFullscreenOpens = true;
        }

        _launchingFullScreen = true;

        // Clear the focus content before handing off to the fullscreen player.
        _mediaManager.setFocusContent(null, null);

        // Both values are written with DispatchChange.NO, the seek time taken from the seek bar,
        // before the model is given to _mediaManager as the fullscreen video overlay.
        _videoViewModel.setPlaying(startPlayingWhenFullscreenOpens, _videoView, AbstractContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
        _mediaManager.setFullscreenVideoOverlay(_videoViewModel);

        // The intent is started from the application's current activity, not the collection
        // context's activity.
        Activity activity = MainApplication.getCurrentActivity();
        Intent intent = new Intent(activity, FullscreenVideoActivity.class);

        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing FullscreenVideoActivity in the task to
        // the front instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        _launchingFullScreen = false;
    }

    /**
     * Tracking depends on whether the player is prepared: PAUSED counts as a resume, any other
     * prepared state as a start with duration and position, and an UNPREPARED view is tracked
     * later in onReady once it reports READY while playing.
     */
    private void playVideo() {
        _videoContainer.setVisibility(VISIBLE);

        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            if (_videoView.getState() == CustomVideoView.State.PAUSED) {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            else {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
        }

        _videoView.play();
    }

    /**
     * The model's playing flag is dispatched with _videoView as sender, so
     * _isPlayingChangedHandler ignores it and does not pause again.
     */
    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }

        _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
    }

    /**
     * Stop is tracked only for a prepared player and not during a fullscreen hand-off.
     */
    private void release() {
        if (_videoViewModel.model.playInContext) {
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && ! _launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            _videoView.unprepare();
        }
    }

    /**
     * Clearing _hasPlayedSinceLastReset lets onReady restore the model's seek time again before
     * the next play.
     */
    private void reset() {
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext) {
            // Stop is tracked only when the video is PLAYING; pausing and rewinding to 0 happen
            // regardless of state.
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            _videoView.pause();
            _videoView.seekTo(0, false);

            _videoControls.setVisibility(INVISIBLE);

            _videoContainer.setVisibility(INVISIBLE);
        }

        _videoViewModel.reset();
    }

    /**
     * The end position is saved as the finished seek time, which the toggle and seek handlers
     * compare against to recognise a finished video. hideWhenFinishedPlaying picks reset, which
     * rewinds and hides, over pausing at the end, and a pending action delegate is completed with
     * done.
     */
    @Override
    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }

        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        }
        else {
            _playDelegate.pause();
        }

        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * A play request from the controls at the finished seek time rewinds to 0 first, so replay
     * starts at the beginning; any state other than PLAYING or PAUSED throws
     * IllegalArgumentException.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {

        @Override
        public void onDispatch(IPlayable.PlayState state) {

            if (state == IPlayable.PlayState.PLAYING) {
                // If video is finished, first seek back to beginning.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()){
                    _videoView.seekTo(0, true);
                }

                _playDelegate.play();
            }
            else if (state == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            }
            else {
                throw new IllegalArgumentException("Unexpected play state: " + state);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void nothing) {

            // The controls' fullscreen button bypasses the play delegate and the IN_VIEW check.
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {

        @Override
        public void onDispatch(CustomVideoView sender) {
            // Take media focus when the media player is being created.
            _mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
        }
    };

    /**
     * Applies seeks from other senders only. Example: if the model's seek time equals its finished
     * seek time and hideWhenFinishedPlaying is set, playback is reset; otherwise the video and the
     * seek bar both move to the new time.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {

        @Override
        public void onDispatch(CustomVideoView sender) {
            // If the sender is not this, then the modified seek time originated outside of this video overlay.
            if (sender != _videoView) {
                // If the seek time is the finished seek time and hide when finished playing is true,
                // explicitly reset playback and hide the overlay.
                if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                        && _videoViewModel.model.hideWhenFinishedPlaying) {
                    _playDelegate.reset();
                }
                else {
                    final int seekTime = _videoViewModel.getSeekTime();

                    _videoView.seekTo(seekTime, true);
                    _videoControls.setSeekBarProgress(seekTime);
                }
            }
        }
    };

    /**
     * Mirrors playing changes from other senders: it plays only when the model is playing and
     * plays in context, and otherwise pauses, so a fullscreen-only overlay is never relaunched
     * from here.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

        @Override
        public void onDispatch(Object sender) {
            // Only react to changes that did not originate from this video view.
            if (sender != _videoView) {
                if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                    _playDelegate.play();
                }
                else {
                    _playDelegate.pause();
                }
            }
        }
    };

    /**
     * Tracks a start that playVideo skipped while the player was unprepared, once the player is
     * READY and playing.
     */
    @Override
    public void onReady() {
        if  (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        // Before the first play since reset, the stored seek time is restored. Example: a stored
        // 12000 with progress 0 seeks to 12000; after a play, the player's position wins.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    /**
     * Only start, pause and stop actions are handled; post defers the delegate call to the view's
     * message queue.
     */
    @Override
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate execDelegate, OnEventOverlayBinding.Type triggeringEvent) {
        if (action instanceof StartOverlayAction) {
            // A start on an in-context video that is already playing returns at once, leaving the
            // delegate untouched.
            if (_videoViewModel.model.playInContext && _videoView.isPlaying()) {
                return;
            }

            // A newer start replaces the pending delegate, cancelling the old one.
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
            }

            _currentExecutionDelegate = execDelegate;

            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.play();
                }
            });
        }
        else if (action instanceof PauseOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });

            // done is reported right away, before the posted pause has run.
            execDelegate.done();
        }
        else if (action instanceof StopOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });

            execDelegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * One listener serves both the gesture and double-tap interfaces.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        // Holding a finger on visible controls stops their hide timer until onUp turns it back on;
        // returning true claims the gesture so the later tap callbacks arrive.
        @Override
        public boolean onDown(MotionEvent e) {
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }

            return false;
        }

        // Cases: allowPause false with in-context autoStart returns false and lets the tap pass
        // on. After a play in context, showControlsByDefault toggles the controls, and otherwise
        // play and pause are toggled. Before any play, or for fullscreen-only overlays, the tap
        // plays.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean propagateTapEvent = true;

            if (_videoViewModel.model.allowPause != true) {
                // In the special case of playInContext == true && autoStart == true && allowPause == false,
                // the tap is not handled here.
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // Only attempt to pause if we have started playback of the video.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
                if (_videoViewModel.model.allowPause != true) {
                    // In the special case of playInContext == true && autoStart == true && allowPause == false,
                    // the tap is not handled here.
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                        return false;
                    }
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

                if (_videoViewModel.model.showControlsByDefault) {
                    _tracker.trackStart(false);

                    // When the controls become visible, their hide timer is enabled.
                    _videoControls.setVisibility(_videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);

                    if (_videoControls.getVisibility() == VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }

                    propagateTapEvent = false;
                }
                else {
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    }
                    else {
                        _playDelegate.play();
                    }

                    propagateTapEvent = false;
                }
            }
            else {
                _playDelegate.play();
                propagateTapEvent = false;
            }

            // Every branch that reaches here sets propagateTapEvent false, so the tap is reported
            // as consumed.
            return !propagateTapEvent;
        }
    };

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mp,
            int what, int extra)
    {
        // what and extra are the MediaPlayer error codes; they are only logged.
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
            what,
            extra,
            _videoViewModel.model.id);

        // Release resources held by video player and reset to the beginning.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // Closing and rewinding happen only if the play delegate accepts the pause; otherwise the
        // player is left as it is.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playState)
    {
        // Keeps the play delegate in step with play-state changes the video view reports;
        // fullscreen-only overlays ignore them.
        if (_videoViewModel.model.playInContext) {
            if (playState == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
                _playDelegate.pause();

                // Pause is tracked only while the view still reports PLAYING.
                if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                    _tracker.trackVideoPause(_videoView.getProgress());
                }
            }
            else {
                _playDelegate.play();
                // Every report of playing is tracked as a resume.
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    // On API 16, force the playing video to redraw shortly after the system UI switches to fullscreen.
    @Override
    public void onWindowSystemUiVisibilityChanged(int visibility) {
        // _videoView is null for fullscreen-only overlays; the redraw is queued only when the
        // FULLSCREEN flag is set, and runs 400 ms later.
        if (Build.VERSION.SDK_INT == 16 && _videoView != null && _videoView.isPlaying()) {
            if ((visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                        _videoView.invalidate();
                    }
                }, 400);
            }
        }
    }
}
