package com.albevio.dexter.android.walsworth.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Video surface driven by a {@link MediaPlayer}. The player is created by {@link #prepare()} and
 * released by {@link #unprepare()} or {@link #close()}; {@link #play()} before the player is ready
 * starts playback once it is. Listeners hear of readiness, progress, play state changes, the end
 * of playback and errors.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener
{
	/**
	 * Player states. UNPREPARED has no player; PREPARING waits for it; READY, PLAYING and PAUSED
	 * are prepared.
	 */
	public enum State
	{
		UNPREPARED,
		PREPARING,
		READY,
		PLAYING,
		PAUSED
	}

	public interface OnReadyListener
	{
		void onReady();
	}

	public interface OnProgressListener
	{
		/**
		 * @param progress the playback position in ms
		 */
		void onProgress(int progress);
	}

	public interface OnPlayStateChangeListener
	{
		enum Playing
		{
			YES,
			NO
		}

		void onPlayStateChange(Playing playing);
	}

	public interface OnFinishedListener
	{
		void onFinishedPlaying();
	}

	public interface OnErrorListener
	{
		void onError(MediaPlayer mediaPlayer, int what, int extra);
	}

	/** Interval of progress reports while playing, in ms. */
	private static final int PROGRESS_INTERVAL_MS = 250;

	@Inject SignalFactory _signalFactory;

	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
	private final List<OnReadyListener> _readyListeners = new ArrayList<OnReadyListener>();
	private final List<OnProgressListener> _progressListeners = new ArrayList<OnProgressListener>();
	private final List<OnPlayStateChangeListener> _playStateListeners = new ArrayList<OnPlayStateChangeListener>();
	private final List<OnFinishedListener> _finishedListeners = new ArrayList<OnFinishedListener>();
	private final List<OnErrorListener> _errorListeners = new ArrayList<OnErrorListener>();

	private MediaPlayer _mediaPlayer = null;
	private State _state = State.UNPREPARED;
	private Uri _dataUri = null;
	private SurfaceHolder _surfaceHolder = null;
	private Dimension _size = null;
	private int _videoWidth = 0;
	private int _videoHeight = 0;
	private boolean _playWhenReady = false;
	private int _pendingSeek = -1;
	private int _duration = 0;
	private int _lastProgress = 0;

	private final Runnable _progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_state == State.PLAYING)
			{
				dispatchProgress(getProgress());
				postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public CustomVideoView(Context context)
	{
		this(context, null);
	}

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_creatingMediaPlayerSignal = _signalFactory.createSignal();
		getHolder().addCallback(this);
	}

	/**
	 * Dispatched, with this view, just before a media player is created.
	 */
	public Signal<CustomVideoView> getCreatingMediaPlayerSignal()
	{
		return _creatingMediaPlayerSignal;
	}

	public void setDataUri(Uri uri)
	{
		_dataUri = uri;
	}

	public Uri getDataUri()
	{
		return _dataUri;
	}

	/**
	 * Sets the space the video is fitted into, keeping its aspect ratio.
	 */
	public void setSize(Dimension size)
	{
		_size = size;
		requestLayout();
	}

	public State getState()
	{
		return _state;
	}

	public boolean isPrepared()
	{
		return _state == State.READY || _state == State.PLAYING || _state == State.PAUSED;
	}

	public boolean isPlaying()
	{
		return _state == State.PLAYING;
	}

	/**
	 * @return the duration in ms, 0 until prepared
	 */
	public int getDuration()
	{
		return _duration;
	}

	/**
	 * @return the playback position in ms. Without a player, the last known or pending position.
	 */
	public int getProgress()
	{
		if (isPrepared())
		{
			_lastProgress = _mediaPlayer.getCurrentPosition();
		}
		else if (_pendingSeek >= 0)
		{
			return _pendingSeek;
		}
		return _lastProgress;
	}

	/**
	 * Creates the media player and prepares it asynchronously. Does nothing if a player exists or
	 * there is no data uri.
	 */
	public void prepare()
	{
		if (_mediaPlayer != null || _dataUri == null)
		{
			return;
		}
		_creatingMediaPlayerSignal.dispatch(this);
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnPreparedListener(this);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnErrorListener(this);
		_mediaPlayer.setOnVideoSizeChangedListener(this);
		try
		{
			_mediaPlayer.setDataSource(getContext(), _dataUri);
			if (_surfaceHolder != null)
			{
				_mediaPlayer.setDisplay(_surfaceHolder);
			}
			_mediaPlayer.setScreenOnWhilePlaying(true);
			_state = State.PREPARING;
			_mediaPlayer.prepareAsync();
		}
		catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e)
		{
			DpsLog.e(DpsLogCategory.VIDEO, e, "Unable to prepare video %s", _dataUri);
			MediaPlayer failed = _mediaPlayer;
			releasePlayer();
			for (OnErrorListener listener : new ArrayList<OnErrorListener>(_errorListeners))
			{
				listener.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	/**
	 * Releases the media player. The position is kept for the next prepare.
	 */
	public void unprepare()
	{
		if (isPrepared())
		{
			_pendingSeek = _mediaPlayer.getCurrentPosition();
		}
		boolean wasPlaying = _state == State.PLAYING;
		releasePlayer();
		if (wasPlaying)
		{
			dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
		}
	}

	/**
	 * Releases the media player and forgets the position and any pending play.
	 */
	public void close()
	{
		unprepare();
		_pendingSeek = -1;
		_lastProgress = 0;
	}

	private void releasePlayer()
	{
		removeCallbacks(_progressRunnable);
		_playWhenReady = false;
		if (_mediaPlayer != null)
		{
			try
			{
				_mediaPlayer.reset();
			}
			catch (IllegalStateException e)
			{
				// released below either way
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		_state = State.UNPREPARED;
	}

	/**
	 * Starts or resumes playback, preparing the player first if needed.
	 */
	public void play()
	{
		if (isPrepared())
		{
			if (_state != State.PLAYING)
			{
				_mediaPlayer.start();
				_state = State.PLAYING;
				dispatchPlayState(OnPlayStateChangeListener.Playing.YES);
				removeCallbacks(_progressRunnable);
				post(_progressRunnable);
			}
		}
		else
		{
			_playWhenReady = true;
			prepare();
		}
	}

	public void pause()
	{
		_playWhenReady = false;
		if (_state == State.PLAYING)
		{
			_mediaPlayer.pause();
			_state = State.PAUSED;
			removeCallbacks(_progressRunnable);
			dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
		}
	}

	/**
	 * Moves the playback position. Before the player is ready, the position is applied once it is.
	 *
	 * @param positionMs the position in ms
	 * @param notifyProgress whether progress listeners hear of the new position
	 */
	public void seekTo(int positionMs, boolean notifyProgress)
	{
		if (isPrepared())
		{
			_mediaPlayer.seekTo(positionMs);
			_lastProgress = positionMs;
		}
		else
		{
			_pendingSeek = positionMs;
		}
		if (notifyProgress)
		{
			dispatchProgress(positionMs);
		}
	}

	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp != _mediaPlayer)
		{
			return;
		}
		_state = State.READY;
		_duration = mp.getDuration();
		if (_pendingSeek >= 0)
		{
			mp.seekTo(_pendingSeek);
			_lastProgress = _pendingSeek;
			_pendingSeek = -1;
		}
		boolean playNow = _playWhenReady;
		for (OnReadyListener listener : new ArrayList<OnReadyListener>(_readyListeners))
		{
			listener.onReady();
		}
		if (playNow && _state == State.READY)
		{
			_playWhenReady = false;
			play();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != _mediaPlayer)
		{
			return;
		}
		removeCallbacks(_progressRunnable);
		_lastProgress = _duration;
		dispatchProgress(_duration);
		if (_state == State.PLAYING)
		{
			_state = State.READY;
			dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
		}
		for (OnFinishedListener listener : new ArrayList<OnFinishedListener>(_finishedListeners))
		{
			listener.onFinishedPlaying();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "Video error what=%d extra=%d for %s", what, extra, _dataUri);
		boolean wasPlaying = _state == State.PLAYING;
		releasePlayer();
		for (OnErrorListener listener : new ArrayList<OnErrorListener>(_errorListeners))
		{
			listener.onError(mp, what, extra);
		}
		if (wasPlaying)
		{
			dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
		}
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		_videoWidth = width;
		_videoHeight = height;
		requestLayout();
	}

	// Surface callbacks

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		_surfaceHolder = holder;
		if (_mediaPlayer != null)
		{
			_mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		_surfaceHolder = null;
		if (_mediaPlayer != null)
		{
			_mediaPlayer.setDisplay(null);
		}
	}

	/**
	 * Fits the video into the given size (or the space offered), keeping its aspect ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = _size != null ? _size.width : getDefaultSize(_videoWidth, widthMeasureSpec);
		int height = _size != null ? _size.height : getDefaultSize(_videoHeight, heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
		{
			width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
		{
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		if (_videoWidth > 0 && _videoHeight > 0 && width > 0 && height > 0)
		{
			if ((long) _videoWidth * height > (long) width * _videoHeight)
			{
				height = (int) ((long) width * _videoHeight / _videoWidth);
			}
			else
			{
				width = (int) ((long) height * _videoWidth / _videoHeight);
			}
		}
		setMeasuredDimension(width, height);
	}

	// Listener registration

	private void dispatchProgress(int progress)
	{
		for (OnProgressListener listener : new ArrayList<OnProgressListener>(_progressListeners))
		{
			listener.onProgress(progress);
		}
	}

	private void dispatchPlayState(OnPlayStateChangeListener.Playing playing)
	{
		for (OnPlayStateChangeListener listener : new ArrayList<OnPlayStateChangeListener>(_playStateListeners))
		{
			listener.onPlayStateChange(playing);
		}
	}

	private static <T> void addListener(List<T> list, T listener)
	{
		if (listener != null && !list.contains(listener))
		{
			list.add(listener);
		}
	}

	public void addOnReadyListener(OnReadyListener listener) { addListener(_readyListeners, listener); }

	public void removeOnReadyListener(OnReadyListener listener) { _readyListeners.remove(listener); }

	public void addOnProgressListener(OnProgressListener listener) { addListener(_progressListeners, listener); }

	public void removeOnProgressListener(OnProgressListener listener) { _progressListeners.remove(listener); }

	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) { addListener(_playStateListeners, listener); }

	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) { _playStateListeners.remove(listener); }

	public void addOnFinishedListener(OnFinishedListener listener) { addListener(_finishedListeners, listener); }

	public void removeOnFinishedListener(OnFinishedListener listener) { _finishedListeners.remove(listener); }

	public void addOnErrorListener(OnErrorListener listener) { addListener(_errorListeners, listener); }

	public void removeOnErrorListener(OnErrorListener listener) { _errorListeners.remove(listener); }
}
