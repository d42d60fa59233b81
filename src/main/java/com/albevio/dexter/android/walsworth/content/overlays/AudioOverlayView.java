/*
 * Shows an audio overlay as a view that draws one frame, chosen by playback progress, from the
 * overlay's play or pause image list, and toggles the audio on tap. The progress listener picks a
 * frame and queues _decodeRunnable on the background executor. The decode fills _nextOptions and
 * invalidates the view. onDraw then promotes next to current and moves the old current into
 * _swapOptions, which the next decode hands to the bitmap factory. All of these hand-off fields
 * are guarded by _swapLock. An anonymous OverlayLifecycleDelegate turns progress updates on at
 * NEAR or IN_VIEW and off on far, outside or exit-far, where cached bitmaps are recycled.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.IPlayableContent;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IOverlayActionTarget;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.MediaUtils;
import com.albevio.dexter.android.walsworth.utils.UiUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements HasOnDoubleTapListener, HasOnGestureListener, IOverlayView, IOverlayActionTarget {
	
	/**
	 * Three slots: current is drawn, next waits for the draw, and swap holds the options released
	 * by the last draw for the next decode.
	 */
	private BitmapFactory.Options _currentOptions    = null;
	private Asset                 _currentAsset      = null;
	private BitmapFactory.Options _nextOptions       = null;
	private Asset                 _nextAsset         = null;
	private BitmapFactory.Options _swapOptions       = null;
	private final Object          _swapLock          = new Object();
	private final Rect            _canvasRect        = new Rect();
	
	/**
	 * Holds only the latest progress that arrived while a frame was still pending; onDraw replays
	 * it after the swap.
	 */
	private class PendingProgressUpdate {
		public boolean isPlaying;
		public int     currentProgress;
		public int     maxProgress;
	}
	
	private PendingProgressUpdate _pendingProgressUpdate = null;
	
	private AudioPlayable         _audioPlayable            = null;
	private boolean               _progressUpdatesEnabled   = false;

	
	private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
		@Override
		public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
			List<Asset> assets;
			synchronized (_swapLock) {
				/*
				 * If the runnable for nextAsset/nextBitmap has not been swapped in the next draw cycle,
				 * then it's almost certainly getting picked up in the next draw. This slight lag is not
				 * harmful, but if we keep updating the asset then we won't display anything.
				 */
				if (_nextAsset != null || _nextOptions != null) {
					// Earlier pending values are overwritten, so only the most recent progress is
					// replayed.
					if (_pendingProgressUpdate == null)
						_pendingProgressUpdate = new PendingProgressUpdate();
					_pendingProgressUpdate.isPlaying       = isPlaying;
					_pendingProgressUpdate.currentProgress = currentProgress;
					_pendingProgressUpdate.maxProgress     = maxProgress;
					return;
				}
				_pendingProgressUpdate = null;
	
				// The pause list is used only while playing past position zero; paused, reset or
				// zero-progress states use the play list.
				if (isPlaying && currentProgress != 0) {
					assets = _pauseAssets;
				} else {
					assets = _playAssets;
				}
				
				if (assets == null || assets.isEmpty()) {
					return;
				}
				
				// Example with 8 assets: progress 30/120 gives 0.25 and step 2; 120/120 gives step
				// 8, clamped to 7; maxProgress of 0 or less gives step 0.
				float windowSize = maxProgress <= 0 ? 0.0f : ((float)currentProgress) / maxProgress;
				int progressStep = (int)(assets.size() * windowSize);
				progressStep = Math.max(0, Math.min(progressStep, assets.size() - 1));
					
				Asset nextAsset = assets.get(progressStep);
				/* Either the asset is null, we've switched out the animation, or we're on the frame we're already on */
				if (nextAsset == null || nextAsset == _nextAsset || nextAsset == _currentAsset) {
					return;
				}
				
				_nextAsset = nextAsset;
				// Setting _nextAsset here makes later progress calls park in the pending update
				// until onDraw clears it.
				_executor.execute(_decodeRunnable);
				
				DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
						isPlaying, currentProgress, maxProgress, _nextAsset.uri);
			}
		}
	};
	private final Runnable _decodeRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			Asset asset;
			BitmapFactory.Options options;
			
			synchronized (_swapLock) {
				asset = _nextAsset;
				if (asset == null)
					return;
				// The swap options are taken and the field cleared, so the same options are never
				// handed to two decodes.
				options = _swapOptions;
				_swapOptions = null;
			}
			
			// Decoding happens outside _swapLock, so onDraw and progress callbacks are not held up
			// while it runs.
			BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay, _lifecycle.getLifecycleState(), asset, options);
			synchronized (_swapLock) {
				// If updates were turned off during the decode, the result is dropped and its
				// bitmap, if any, recycled.
				if (_progressUpdatesEnabled) {
					_nextOptions = nextOptions;
					UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
				} else if (nextOptions.inBitmap != null) {
					nextOptions.inBitmap.recycle();
				}
			}
		}
	};
	
	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final AudioOverlay _overlay;
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;
	private final OverlayLifecycleDelegate _lifecycle;
	private final BackgroundExecutor _executor;
	
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	private final int _memoryEstimate;
	
	private final com.albevio.dexter.android.walsworth.image.BitmapFactory _bitmapFactory;

	private final ThreadUtils _threadUtils;

	public AudioOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, AudioOverlay overlay, BackgroundExecutor executor, ThreadUtils threadUtils,
							MediaUtils mediaUtils, MediaPlaybackManager mediaManager, com.albevio.dexter.android.walsworth.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory) {
		super(collectionContext.getActivity());
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;
		
		setContentDescription(_overlay.contentDescriptionForAutomation);
		
		_playAssets = _overlay.playAssets;
		_pauseAssets = _overlay.pauseAssets;
		if (_pauseAssets == null || _pauseAssets.isEmpty()) {
			_memoryEstimate = 0;
		} else {
			Dimension d = _pauseAssets.get(0).size;
			// Counts at most two frame bitmaps sized from the first pause asset: with five assets
			// two are counted, with one asset one; a missing size gives 0.
			_memoryEstimate = d == null ? 0 : (Math.min(_pauseAssets.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(d.width, d.height));
		}
		
		/* Find any existing audio playables that we can take responsibility for */
		if (_overlay.continuePlayingInBackground) {
			// A background playable is taken over only when both its article id and overlay id
			// match this overlay's.
			AudioPlayable backgroundPlayable = mediaManager.getBackgroundAudioPlayable();
			if (backgroundPlayable != null &&
				backgroundPlayable.getArticle().getId().equals(_contentContext.getDynamicContent().getId()) &&
				backgroundPlayable.getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = backgroundPlayable;
			}
		} else {
			// Otherwise the manager's focus content is reused under the same id checks.
			IPlayableContent playableContent = mediaManager.getFocusContent();
			if (playableContent instanceof AudioPlayable &&
				((AudioPlayable)playableContent).getArticle().getId().equals(_contentContext.getDynamicContent().getId()) &&
				((AudioPlayable)playableContent).getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = (AudioPlayable)playableContent;
			}
		}
		
		// With no match a new playable is made, given the pause-asset count (0 when the list is
		// null).
		if (_audioPlayable == null)
			_audioPlayable = new AudioPlayable((Article)_contentContext.getDynamicContent(), _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), threadUtils, mediaUtils, mediaManager, _collectionContext.getFragment());
		
		// Each lifecycle override first runs the base behaviour and then adds audio-specific steps
		// such as toggling progress updates.
		_lifecycle = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(), _overlay.autoStart, _overlay.autoStartDelay,
				_collectionContext, executor, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				enableProgressUpdates(true);
			}
			
			@Override public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				enableProgressUpdates(true);
			}
			
			@Override public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				enableProgressUpdates(false);
			}
			
			@Override public void onOutside() {
				super.onOutside();
				enableProgressUpdates(false);
			}
			
			@Override public void onExitFar() {
				super.onExitFar();
				enableProgressUpdates(false);
			}
			
			@Override public void onUnfocus() {
				super.onUnfocus();
				// Unless audio should continue in the background, losing focus resets and releases
				// the player.
				if (!_overlay.continuePlayingInBackground) {
					_audioPlayable.getPlayDelegate().reset();
					_audioPlayable.getPlayDelegate().release();
				}
			}
			
			@Override public void onAutoStart() {
				super.onAutoStart();
				// Auto-start plays only when progress is 0 or less, so playback already under way
				// is not restarted; off the main thread, play is posted to the UI thread.
				if (_audioPlayable.getProgress() <= 0) {
					if (!_threadUtils.isMainThread()) {
						_threadUtils.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioPlayable.getPlayDelegate().play();
							}
						}, 0, false);
					} else {
						_audioPlayable.getPlayDelegate().play();
					}
				}
			}
			
			// Always reports FULL readiness.
			@Override public ReadyState getReadyState() {
				return ReadyState.FULL;
			}
			
			@Override public boolean addVisibilityBlocker(Object blocker) {
				// While audio is playing, blockers are refused and false returned.
				if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
					return false;
				return super.addVisibilityBlocker(blocker);
			}
		};
		
		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true only when IN_VIEW means the gesture is claimed only then.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
					// manuallyStart is called before the toggle on every tap in view.
					_lifecycle.manuallyStart();
					
					// Toggle the play state
					IPlayable playDelegate = _audioPlayable.getPlayDelegate();
					switch(playDelegate.getPlayState()) {
					case PAUSED: 
					case RESET:
						DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", AudioOverlayView.this._overlay.id);
						playDelegate.play();
						break;
					case PLAYING:
						DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", AudioOverlayView.this._overlay.id);
						playDelegate.pause();
						break;
					default:
						// Play states other than PAUSED, RESET and PLAYING throw.
						throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
					}

					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Both branches change anything only when the flag actually flips. Enabling removes this view
	 * as a visibility blocker and attaches the listener only if either asset list has frames;
	 * disabling adds the blocker, detaches the listener and recycles every held bitmap.
	 */
	private void enableProgressUpdates(boolean enable) {
		if (enable) {
			if (!_progressUpdatesEnabled) {
				_progressUpdatesEnabled = true;
				_lifecycle.removeVisibilityBlocker(this);
				if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
		} else {
			if (_progressUpdatesEnabled) {
				_progressUpdatesEnabled = false;
				_lifecycle.addVisibilityBlocker(this);
				_audioPlayable.setProgressListener(null);
				synchronized (_swapLock) {
					_nextAsset = null;
					// Recycling under _swapLock stops a finishing decode from publishing into
					// slots being cleared at the same time.
					if (_nextOptions != null && _nextOptions.inBitmap != null) {
						_nextOptions.inBitmap.recycle();
						_nextOptions = null;
					}
					_nextOptions = null;
					_currentAsset = null;
					if (_currentOptions != null && _currentOptions.inBitmap != null) {
						_currentOptions.inBitmap.recycle();
						_currentOptions = null;
					}
					_currentOptions = null;

					if (_swapOptions != null && _swapOptions.inBitmap != null) {
						_swapOptions.inBitmap.recycle();
						_swapOptions = null;
					}
				}
			}
		}
	}
	
	
	/* IContentLifecycle */
	
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycle;
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public boolean setLayerType(int layerType) {
		// Always returns false.
		return false;
	}
	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// Memory is counted only for IN_VIEW and NEAR, the states where progress updates are on.
		switch (state) {
		case IN_VIEW:
		case NEAR:
			return _memoryEstimate;
		default:
			return 0;
		}
	}
	
	@Override
	public Overlay getData() {
		return _overlay;
	}
	
	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
	
	/* IOverlayActionTarget */
	
	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
		// The action runs on the UI thread, and delegate.done is called as soon as executeAction
		// returns.
		_threadUtils.postOnUiThread(new Runnable() {
			@Override public void run() {
				_audioPlayable.executeAction(action, delegate, triggeringEvent);
				delegate.done();
			}
		}, 0, false);
	}
	
	/* HasOnGestureListener */
	
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}
	
	@Override
	public OnGestureListener getOnGestureListener()  {
		return _gestureListener;
	}
	
	/* View */
	
	@Override
	public void onDraw(Canvas canvas) {
		Bitmap bitmap;
		synchronized (_swapLock) {
			bitmap = null;
			// Promoting next frees the next slot, so the pending update can be replayed; the
			// replay re-enters _swapLock, which Java allows on the same thread.
			if (_nextOptions != null) {
				bitmap = _nextOptions.inBitmap;
				_swapOptions = _currentOptions;
				
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;

				_nextOptions = null;
				_nextAsset = null;
				
				if (_pendingProgressUpdate != null)
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
				
			} else if (_currentOptions != null && _currentOptions.inBitmap != null) {
				bitmap = _currentOptions.inBitmap;
			}
			// The bitmap is scaled to fit with its aspect ratio kept and is centred; a 300x200
			// view with a 100x100 bitmap gives ratio 2, size 200x200 and start (50, 0).
			if (bitmap != null && _progressUpdatesEnabled) {
				float widthRatio = (float)getMeasuredWidth() / bitmap.getWidth();
				float heightRatio = (float)getMeasuredHeight() / bitmap.getHeight();
				float minRatio = Math.min(widthRatio, heightRatio);

				int width = Math.round(minRatio * bitmap.getWidth());
				int height  = Math.round(minRatio * bitmap.getHeight());

				int widthStart = Math.round((getMeasuredWidth() - width)/2);
				int heightStart = Math.round((getMeasuredHeight() - height)/2);
				_canvasRect.set(widthStart, heightStart, width + widthStart, height + heightStart);
				canvas.drawBitmap(bitmap, null, _canvasRect, null);
			}
		}
	}
	
}
