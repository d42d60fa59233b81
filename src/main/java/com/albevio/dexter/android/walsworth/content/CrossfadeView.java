package com.albevio.dexter.android.walsworth.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

/**
 * Stacks up to three contents: a background (a quick, low resolution rendering such as a
 * thumbnail), a foreground (the full rendering) and a viewport layer (a rendering of the visible
 * part only, used while zoomed). The background shows until the foreground is ready, then the
 * foreground fades in over it and the background is hidden.
 * <p>
 * Lifecycle, scale and screen changes are passed on to every layer. The crossfade is PARTIAL
 * ready once the background is ready and FULL once the foreground is, or once the background is
 * when the foreground is disabled or missing.
 * </p>
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
	private final IContent _background;
	private final IContent _foreground;
	private final IContent _viewport;
	private final int _durationMs;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	private boolean _foregroundEnabled = true;
	private boolean _foregroundShown = false;
	private ObjectAnimator _fadeAnimator = null;

	/**
	 * Re-evaluates the crossfade when any layer changes its ready state.
	 */
	private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>()
	{
		@Override
		public void onDispatch(IContent content)
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				updateLayers();
			}
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						updateLayers();
					}
				});
			}
		}
	};

	/**
	 * @param activity the activity the view lives in
	 * @param childContentType load priority type of this content
	 * @param backgroundContent the background layer, or null
	 * @param foregroundContent the foreground layer, or null
	 * @param viewportContent the viewport layer, or null
	 * @param signalFactory factory for the lifecycle signals
	 * @param durationMs duration of the fade in ms; 0 or less swaps the layers at once
	 */
	public CrossfadeView(Activity activity, LoadPriority.ContentType childContentType, IContent backgroundContent,
			IContent foregroundContent, IContent viewportContent, SignalFactory signalFactory, int durationMs)
	{
		super(activity);
		_background = backgroundContent;
		_foreground = foregroundContent;
		_viewport = viewportContent;
		_durationMs = durationMs;

		// Bottom to top: background, foreground, viewport.
		addLayer(_background);
		addLayer(_foreground);
		addLayer(_viewport);
		if (_foreground != null && _background != null)
		{
			// The foreground stays transparent until it is ready and has faded in.
			_foreground.getView().setAlpha(0f);
		}

		_lifecycleDelegate = new ContentLifecycleDelegate(this, childContentType, signalFactory)
		{
			@Override
			public void onOutside()
			{
				super.onOutside();
				listenToLayers();
				for (IContent layer : layers())
				{
					layer.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onFar(int subPriority, WindowLocation location)
			{
				super.onFar(subPriority, location);
				listenToLayers();
				for (IContent layer : layers())
				{
					layer.getLifecycleDelegate().onFar(subPriority, location);
				}
			}

			@Override
			public void onNear(int subPriority, WindowLocation location)
			{
				super.onNear(subPriority, location);
				listenToLayers();
				for (IContent layer : layers())
				{
					layer.getLifecycleDelegate().onNear(subPriority, location);
				}
			}

			@Override
			public void onInView()
			{
				super.onInView();
				listenToLayers();
				for (IContent layer : layers())
				{
					layer.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				for (IContent layer : allLayers())
				{
					layer.getLifecycleDelegate().onExitFar();
				}
				// The layers dropped their handlers on exit far; the next lifecycle call adds them again.
				updateLayers();
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				for (IContent layer : allLayers())
				{
					layer.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				for (IContent layer : allLayers())
				{
					layer.getLifecycleDelegate().onUnfocus();
				}
			}
		};
		listenToLayers();
	}

	private void addLayer(IContent layer)
	{
		if (layer != null)
		{
			addView(layer.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private IContent[] allLayers()
	{
		int count = (_background != null ? 1 : 0) + (_foreground != null ? 1 : 0) + (_viewport != null ? 1 : 0);
		IContent[] result = new IContent[count];
		int i = 0;
		if (_background != null) result[i++] = _background;
		if (_foreground != null) result[i++] = _foreground;
		if (_viewport != null) result[i] = _viewport;
		return result;
	}

	/**
	 * @return the layers that take part in loading: all of them, less the foreground and viewport
	 *         while the foreground is disabled
	 */
	private IContent[] layers()
	{
		if (_foregroundEnabled)
		{
			return allLayers();
		}
		return _background != null ? new IContent[] { _background } : new IContent[0];
	}

	private void listenToLayers()
	{
		for (IContent layer : allLayers())
		{
			layer.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
		}
	}

	/**
	 * Enables or disables the foreground (and viewport) layer. A disabled foreground is told to
	 * leave memory and the background shows alone.
	 */
	public void setForegroundEnabled(boolean enabled)
	{
		if (_foregroundEnabled == enabled)
		{
			return;
		}
		_foregroundEnabled = enabled;
		for (IContent layer : new IContent[] { _foreground, _viewport })
		{
			if (layer == null)
			{
				continue;
			}
			if (!enabled)
			{
				layer.getLifecycleDelegate().onExitFar();
			}
			else
			{
				// Bring the layer to where this content is in its lifecycle.
				IContentLifecycle delegate = layer.getLifecycleDelegate();
				delegate.addReadyToDisplayHandler(_readyHandler);
				switch (_lifecycleDelegate.getLifecycleState())
				{
					case IN_VIEW:
						delegate.onInView();
						break;
					case NEAR:
						delegate.onNear(0, _lifecycleDelegate.getWindowLocation());
						break;
					case FAR:
						delegate.onFar(0, _lifecycleDelegate.getWindowLocation());
						break;
					case OUTSIDE:
						delegate.onOutside();
						break;
					default:
						break;
				}
				if (_lifecycleDelegate.isFocused())
				{
					delegate.onFocus();
				}
			}
		}
		updateLayers();
	}

	public boolean isForegroundEnabled()
	{
		return _foregroundEnabled;
	}

	private static boolean isReady(IContent layer, IContentLifecycle.ReadyState wanted)
	{
		return layer != null && layer.getLifecycleDelegate().getReadyState().ordinal() >= wanted.ordinal();
	}

	/**
	 * Shows or hides the layers from their ready states and sets this content's ready state.
	 */
	void updateLayers()
	{
		boolean foregroundReady = _foregroundEnabled && isReady(_foreground, IContentLifecycle.ReadyState.FULL);
		boolean backgroundReady = isReady(_background, IContentLifecycle.ReadyState.FULL);

		if (foregroundReady && !_foregroundShown)
		{
			_foregroundShown = true;
			fadeInForeground();
		}
		else if (!foregroundReady && _foregroundShown)
		{
			// The foreground went away: the background takes over again.
			_foregroundShown = false;
			cancelFade();
			if (_background != null)
			{
				_background.getLifecycleDelegate().removeVisibilityBlocker(this);
				if (_foreground != null)
				{
					_foreground.getView().setAlpha(0f);
				}
			}
		}

		IContentLifecycle.ReadyState state;
		if (foregroundReady || (backgroundReady && (!_foregroundEnabled || _foreground == null)))
		{
			state = IContentLifecycle.ReadyState.FULL;
		}
		else if (backgroundReady)
		{
			state = IContentLifecycle.ReadyState.PARTIAL;
		}
		else
		{
			state = IContentLifecycle.ReadyState.NONE;
		}
		_lifecycleDelegate.setReadyState(state);
	}

	private void fadeInForeground()
	{
		cancelFade();
		final View foregroundView = _foreground.getView();
		if (_background == null || _durationMs <= 0)
		{
			foregroundView.setAlpha(1f);
			hideBackground();
			return;
		}
		_fadeAnimator = ObjectAnimator.ofFloat(foregroundView, "alpha", foregroundView.getAlpha(), 1f);
		_fadeAnimator.setDuration(_durationMs);
		_fadeAnimator.addListener(new AnimatorListenerAdapter()
		{
			private boolean _canceled = false;

			@Override
			public void onAnimationCancel(Animator animation)
			{
				_canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				_fadeAnimator = null;
				if (!_canceled && _foregroundShown)
				{
					hideBackground();
				}
			}
		});
		_fadeAnimator.start();
	}

	private void hideBackground()
	{
		if (_background != null)
		{
			_background.getLifecycleDelegate().addVisibilityBlocker(this);
		}
	}

	private void cancelFade()
	{
		if (_fadeAnimator != null)
		{
			_fadeAnimator.cancel();
			_fadeAnimator = null;
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		boolean responds = false;
		for (IContent layer : allLayers())
		{
			responds |= layer.setLayerType(layerType);
		}
		return responds;
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		int memory = 0;
		for (IContent layer : layers())
		{
			memory += layer.getMemoryEstimate(lifecycleState);
		}
		return memory;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd)
	{
		for (IContent layer : allLayers())
		{
			if (layer instanceof IScalableContent)
			{
				((IScalableContent) layer).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
			}
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean viewInMotion)
	{
		for (IContent layer : allLayers())
		{
			if (layer instanceof IScalableContent)
			{
				((IScalableContent) layer).setViewportWhenScaled(viewport, viewInMotion);
			}
		}
	}

	@Override
	public void onImmediateScreenEnter()
	{
		for (IContent layer : layers())
		{
			if (layer instanceof OnImmediateScreenChangeListener)
			{
				((OnImmediateScreenChangeListener) layer).onImmediateScreenEnter();
			}
		}
	}

	@Override
	public void onImmediateScreenExit()
	{
		for (IContent layer : allLayers())
		{
			if (layer instanceof OnImmediateScreenChangeListener)
			{
				((OnImmediateScreenChangeListener) layer).onImmediateScreenExit();
			}
		}
	}

	@Override
	public String toString()
	{
		return "CrossfadeView[" + _background + ", " + _foreground + ", " + _viewport + "]";
	}
}
