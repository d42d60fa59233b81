/*
 * Builds one stacked child view per state of a multi-state overlay and keeps at most one of them
 * shown, tracked by _currentStateId. Actions (run on the UI thread), match bindings, swipe
 * gestures and the timed slideshow task reach showState, directly or through showNextState; reset
 * can instead clear the state to none. _currentStateId and _animator are changed under _lock,
 * while the slideshow task and swipe fields belong to the UI thread. The lifecycle delegate runs
 * its base behaviour and then passes each step on to every state view. The shown state id is
 * written to the data store on each change and read back when the view is built.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.articlemodel.ChangeStateOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.NextStateOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.PauseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.PlaySlideshowOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.ResetOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StartOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StopOverlayAction;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.IScalableContent;
import com.albevio.dexter.android.walsworth.content.OnImmediateScreenChangeListener;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IBindableOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IOverlayActionTarget;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * View of a {@link MultiStateOverlay}: one {@link StateView} per state, of which one (or none,
 * while the overlay is hidden until triggered) is shown. States change through actions (change
 * state, next/previous state, slideshow), match bindings on the "state" attribute, and swipes
 * when the overlay allows them. Each change crossfades the states, dispatches a "state" property
 * change and is kept in the overlay data store.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget,
		IScalableContent, OnImmediateScreenChangeListener, HasOnGestureListener, HasOnDoubleTapListener
{
	/** Name of the property that carries the state id. */
	static final String STATE_PROPERTY = "state";
	/** Share of the overlay's size a swipe must travel to change the state. */
	private static final float SWIPE_THRESHOLD = 0.2f;

	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final MultiStateOverlay _overlay;
	/**
	 * May be null; both the constructor and storeIntoDataStore check for that before use.
	 */
	private final IOverlayDataStore _dataStore;
	private final PlaySlideshowTaskFactory _slideshowTaskFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayBindingActionService _bindingService;

	/**
	 * Insertion order follows overlay.states, so iterating this map visits states in the same
	 * order as _stateIds.
	 */
	private final Map<String, StateView> _stateViews = new LinkedHashMap<String, StateView>();
	/**
	 * Ordered state ids used for index arithmetic in showNextState and isAtEnd; holds the same ids
	 * as the keys of _stateViews.
	 */
	private final List<String> _stateIds = new ArrayList<String>();
	private final ContentLifecycleDelegate _lifecycleDelegate;
	private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	/** Guards the state changes made by animators and slideshows. */
	private final Object _lock = new Object();

	/**
	 * Null while no state is shown: hidden until triggered, reset, or before the first showState.
	 */
	private String _currentStateId = null;
	/**
	 * Crossfade in progress, if any; showState cancels it before starting another change, and its
	 * completion handler clears it.
	 */
	private SlideshowAnimator _animator = null;
	/**
	 * Running slideshow; replaced in startSlideshow and cleared by stopSlideshow or
	 * onSlideshowFinished.
	 */
	private PlaySlideshowTask _slideshowTask = null;

	// swipe tracking
	private int _swipeDistance = 0;
	/**
	 * Set by doScroll once a drag is taken; onDown, onFling and onUp clear it, and while it is set
	 * canScroll skips the axis check.
	 */
	private boolean _swiping = false;

	/**
	 * Registered on every state view by listenToStates, so any state becoming ready to display
	 * refreshes this overlay's ready state.
	 */
	private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>()
	{
		@Override
		public void onDispatch(IContent content)
		{
			updateReadyState();
		}
	};

	public MultiStateOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
			MultiStateOverlay overlay, IOverlayDataStore overlayDataStore, OverlayFactory overlayFactory,
			PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils)
	{
		super(collectionContext.getActivity());
		if (overlay == null)
		{
			throw new IllegalArgumentException("Overlay must not be null");
		}
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_overlay = overlay;
		_dataStore = overlayDataStore;
		_slideshowTaskFactory = slideshowTaskFactory;
		_threadUtils = threadUtils;
		// Used by the lifecycle delegate and passed to children for binding registration.
		_bindingService = collectionContext.getOverlayBindingActionService();
		_eventSignal = signalFactory.createSignal();
		_propertyChangeSignal = signalFactory.createSignal();

		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// Must exist before the state loop because the final showState call uses isFocused and,
		// through updateReadyState, setReadyState on this delegate.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				// Each of the in-view, near, far and outside transitions registers the ready
				// handler on all state views before forwarding the transition.
				listenToStates();
				for (StateView view : _stateViews.values())
				{
					view.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onNear(int subPriority, WindowLocation location)
			{
				super.onNear(subPriority, location);
				listenToStates();
				for (StateView view : _stateViews.values())
				{
					view.getLifecycleDelegate().onNear(subPriority, location);
				}
			}

			@Override
			public void onFar(int subPriority, WindowLocation location)
			{
				super.onFar(subPriority, location);
				listenToStates();
				for (StateView view : _stateViews.values())
				{
					view.getLifecycleDelegate().onFar(subPriority, location);
				}
			}

			@Override
			public void onOutside()
			{
				super.onOutside();
				listenToStates();
				for (StateView view : _stateViews.values())
				{
					view.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar()
			{
				// The slideshow is stopped and the current id stored before the base exit and
				// before the state views are told to exit.
				stopSlideshow();
				storeIntoDataStore();
				super.onExitFar();
				for (StateView view : _stateViews.values())
				{
					view.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				// On focus only the shown state is told it becomes active; the others are left
				// untouched.
				StateView active = getActiveStateView();
				if (active != null)
				{
					active.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				// On unfocus every state, shown or not, is told it has no active change, and any
				// slideshow stops.
				stopSlideshow();
				for (StateView view : _stateViews.values())
				{
					view.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
				}
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState()
			{
				StateView active = getActiveStateView();
				// With no state shown the overlay counts as fully ready; otherwise it reports the
				// shown state's readiness.
				return active == null ? IContentLifecycle.ReadyState.FULL : active.getLifecycleDelegate().getReadyState();
			}
		};

		// One view per state, all stacked; only the current one is visible.
		for (MultiStateOverlay.State state : overlay.states.values())
		{
			// Every state view gets a scale of 1.0 and shares this overlay's data store.
			StateView view = overlayFactory.createStateView(collectionContext, contentContext, state, 1.0f, overlayDataStore);
			_stateViews.put(state.id, view);
			_stateIds.add(state.id);
			// Each state starts blocked from becoming visible; the instant branch of showState
			// lifts the block from the state it shows.
			view.getLifecycleDelegate().addVisibilityBlocker(this);
			// MATCH_PARENT makes the states cover each other exactly, so the z order set by
			// bringToFront decides which one is on top.
			addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// The stored state wins over the default; a hidden-until-triggered overlay starts with none.
		String initial = null;
		// Example: stored "b" with states a and b gives initial "b"; a stored id that is no longer
		// among the states falls through to the default.
		Object stored = overlayDataStore == null ? null : overlayDataStore.retrieveDataForOverlay(overlay);
		// instanceof String also rejects a null value, so a stored null counts as nothing stored.
		if (stored instanceof String && _stateViews.containsKey(stored))
		{
			initial = (String) stored;
		}
		else if (!overlay.hiddenUntilTriggered && overlay.defaultState != null)
		{
			initial = overlay.defaultState.id;
		}
		if (initial != null)
		{
			// Not animated; like any state change it also stores the id and dispatches a "state"
			// property change.
			showState(initial, false);
		}
	}

	private void listenToStates()
	{
		for (StateView view : _stateViews.values())
		{
			view.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
		}
	}

	private void updateReadyState()
	{
		StateView active = getActiveStateView();
		// Same rule as getReadyState in the delegate, pushed into the delegate instead of read on
		// demand.
		_lifecycleDelegate.setReadyState(active == null ? IContentLifecycle.ReadyState.FULL
				: active.getLifecycleDelegate().getReadyState());
	}

	/**
	 * @return the id of the shown state, or null while none is shown
	 */
	public String getCurrentStateId()
	{
		return _currentStateId;
	}

	StateView getActiveStateView()
	{
		return _currentStateId == null ? null : _stateViews.get(_currentStateId);
	}

	/**
	 * Shows a state, crossfading from the current one when animated.
	 *
	 * @param stateId id of the state to show
	 * @param animate whether to crossfade over the overlay's transition duration
	 * @return false if there is no such state
	 */
	boolean showState(final String stateId, boolean animate)
	{
		// An unknown id is logged and refused before the lock is taken, leaving the current state
		// as it was.
		final StateView newView = _stateViews.get(stateId);
		if (newView == null)
		{
			DpsLog.w(DpsLogCategory.MSO, "Unknown state %s for overlay %s", stateId, _overlay.id);
			return false;
		}
		synchronized (_lock)
		{
			// Showing the already shown state returns true without storing, animating or
			// dispatching anything.
			if (stateId.equals(_currentStateId))
			{
				return true;
			}
			// Only one crossfade runs at a time; a new change cancels the one in flight.
			if (_animator != null)
			{
				_animator.cancel();
				_animator = null;
			}
			final StateView oldView = getActiveStateView();
			// Updated before the transitions so getActiveStateView returns the new view from here
			// on.
			_currentStateId = stateId;

			if (oldView != null)
			{
				oldView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
			}
			// An unfocused overlay does not activate the new state now; onFocus activates the
			// shown state later.
			if (_lifecycleDelegate.isFocused())
			{
				newView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
			}
			// Raises the new state above its stacked siblings.
			newView.bringToFront();

			// A crossfade needs animate, a positive duration and a previous view; showing the
			// first state from hidden, for example, is always instant.
			if (animate && _overlay.stateTransitionDuration > 0 && oldView != null)
			{
				// The new view starts transparent and the animator shares _lock.
				newView.setAlpha(0f);
				_animator = new SlideshowAnimator(this, newView, oldView, _overlay.stateTransitionDuration, _lock);
				_animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
				{
					@Override
					public void onDispatch(StateView data)
					{
						_animator = null;
					}
				});
				_animator.start();
			}
			else
			{
				// Instant swap: the new view is reset and unblocked, the old one blocked.
				newView.resetToInitialState();
				newView.getLifecycleDelegate().removeVisibilityBlocker(this);
				if (oldView != null)
				{
					oldView.getLifecycleDelegate().addVisibilityBlocker(this);
				}
			}
		}
		// Storing, the ready update and the property change run outside the lock.
		storeIntoDataStore();
		updateReadyState();

		// Tells binding listeners the new state id under the "state" property.
		IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
		change.view = this;
		change.name = STATE_PROPERTY;
		change.value = stateId;
		_propertyChangeSignal.dispatch(change);
		return true;
	}

	/**
	 * Moves to the next (or previous) state.
	 *
	 * @param forward direction of the move
	 * @param stopAtEnd whether to stay at the last (or first) state instead of wrapping round
	 * @return false if the end was reached and the state did not change
	 */
	boolean showNextState(boolean forward, boolean stopAtEnd)
	{
		// With no states nothing can be shown.
		if (_stateIds.isEmpty())
		{
			return false;
		}
		// -1 when no state is shown.
		int index = _currentStateId == null ? -1 : _stateIds.indexOf(_currentStateId);
		int next;
		if (index < 0)
		{
			// From no state, forward starts at the first state and backward at the last.
			next = forward ? 0 : _stateIds.size() - 1;
		}
		else
		{
			next = forward ? index + 1 : index - 1;
		}
		if (next < 0 || next >= _stateIds.size())
		{
			if (stopAtEnd)
			{
				return false;
			}
			// Wraps round; with 3 states, next 3 becomes 0 and next -1 becomes (-1 + 3) % 3 = 2.
			next = (next + _stateIds.size()) % _stateIds.size();
		}
		// Also false when the move lands on the same index: with one state shown, forward gives 1,
		// wraps to 0 and equals index.
		return showState(_stateIds.get(next), true) && next != index;
	}

	/**
	 * @return whether the shown state is the last one in the given direction
	 */
	boolean isAtEnd(boolean forward)
	{
		// With no state shown, forward is at the end only if there are no states (-1 == -1),
		// backward never.
		int index = _currentStateId == null ? -1 : _stateIds.indexOf(_currentStateId);
		return forward ? index == _stateIds.size() - 1 : index == 0;
	}

	/**
	 * Goes back to the default (or hidden) state without animation.
	 */
	void reset()
	{
		// The slideshow stops first so it cannot move the state after the reset.
		stopSlideshow();
		// With no default to return to, or for a hidden-until-triggered overlay, reset hides every
		// state.
		if (_overlay.hiddenUntilTriggered || _overlay.defaultState == null)
		{
			synchronized (_lock)
			{
				StateView active = getActiveStateView();
				if (active != null)
				{
					active.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
					active.getLifecycleDelegate().addVisibilityBlocker(this);
				}
				// This path dispatches no "state" property change, unlike showState.
				_currentStateId = null;
			}
			storeIntoDataStore();
		}
		else
		{
			// A no-op if the default is already shown, since showState returns early for the
			// current id.
			showState(_overlay.defaultState.id, false);
		}
	}

	private void storeIntoDataStore()
	{
		if (_dataStore != null)
		{
			// Stores null while none is shown; the constructor treats that as nothing stored and
			// falls back to the default.
			_dataStore.storeDataForOverlay(_overlay, _currentStateId);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Slideshow

	private void startSlideshow(PlaySlideshowOverlayAction action, ExecutionDelegate delegate)
	{
		// Stopping the old task first makes its delegate get cancel before the new task starts.
		stopSlideshow();
		_slideshowTask = _slideshowTaskFactory.create(this, action, delegate, _threadUtils);
		_slideshowTask.start();
	}

	private boolean stopSlideshow()
	{
		// The field is cleared before stopping; the return value tells whether a slideshow was
		// running, which the toggle action uses.
		PlaySlideshowTask task = _slideshowTask;
		_slideshowTask = null;
		if (task != null)
		{
			task.stop();
			return true;
		}
		return false;
	}

	void onSlideshowFinished(PlaySlideshowTask task)
	{
		// Only clears the field if the finishing task is still the current one, so an older task
		// cannot clear a newer one.
		if (_slideshowTask == task)
		{
			_slideshowTask = null;
		}
	}

	public boolean isSlideshowPlaying()
	{
		return _slideshowTask != null;
	}

	// ---------------------------------------------------------------------------------------------
	// IOverlayActionTarget

	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType)
	{
		// Every action is handled on the UI thread; all branches end the delegate right away
		// except starting a slideshow, which hands it to the task.
		DpsLog.d(DpsLogCategory.MSO, "MSO %s is handling action %s", _overlay.id, action.getClass().getSimpleName());
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (action instanceof ChangeStateOverlayAction)
				{
					// A manual change stops the slideshow so its next tick does not override it.
					stopSlideshow();
					showState(((ChangeStateOverlayAction) action).state, true);
					delegate.done();
				}
				else if (action instanceof NextStateOverlayAction)
				{
					NextStateOverlayAction next = (NextStateOverlayAction) action;
					stopSlideshow();
					// Stops at the end when the action asks to or when the overlay does not wrap
					// round.
					showNextState(next.isForwardDirection, next.stopAtEnd || !_overlay.circularViewEnabled);
					delegate.done();
				}
				else if (action instanceof PlaySlideshowOverlayAction)
				{
					PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
					// A toggle stops a running slideshow (its delegate is cancelled) and completes
					// this action; otherwise, or when not toggling, a new slideshow starts.
					if (play.toggle && stopSlideshow())
					{
						delegate.done();
					}
					else
					{
						// The delegate is told when the slideshow ends or is stopped.
						startSlideshow(play, delegate);
					}
				}
				else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction)
				{
					// Stop and pause are handled the same way: the slideshow ends.
					stopSlideshow();
					delegate.done();
				}
				else if (action instanceof ResetOverlayAction)
				{
					reset();
					delegate.done();
				}
				else if (action instanceof StartOverlayAction)
				{
					// A start shows the first state of a hidden overlay, otherwise the next one.
					showNextState(true, ((StartOverlayAction) action).stopAtEnd);
					delegate.done();
				}
				else
				{
					// Unknown actions are still completed so the delegate always gets an answer.
					DpsLog.w(DpsLogCategory.MSO, "Unhandled action %s", action);
					delegate.done();
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------------
	// IBindableOverlayView

	@Override
	public Signal<Event> getEventSignal()
	{
		return _eventSignal;
	}

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	@Override
	public void handleMatch(final MatchOverlayBinding binding, final boolean valueMatches)
	{
		// Bindings on any attribute other than "state" are ignored.
		if (STATE_PROPERTY.equals(binding.attributeToSet))
		{
			// A null value for the matching outcome changes nothing.
			final String state = valueMatches ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
			if (state != null)
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Animated; an unknown id is only logged by showState.
						showState(state, true);
					}
				});
			}
		}
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service)
	{
		for (StateView view : _stateViews.values())
		{
			view.registerChildrenForBinding(service);
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service)
	{
		for (StateView view : _stateViews.values())
		{
			view.unregisterChildrenForBinding(service);
		}
	}

	private void dispatchEvent(OnEventOverlayBinding.Type type)
	{
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.view = this;
		event.type = type;
		_eventSignal.dispatch(event);
	}

	// ---------------------------------------------------------------------------------------------
	// IContent / IOverlayView

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		// |= does not short-circuit, so every state view gets the layer type; the result is true
		// if any responded.
		boolean responds = false;
		for (StateView view : _stateViews.values())
		{
			responds |= view.setLayerType(layerType);
		}
		return responds;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
	{
		// All states count, since every state view stays a child whether shown or not.
		int memory = 0;
		for (StateView view : _stateViews.values())
		{
			memory += view.getMemoryEstimate(state);
		}
		return memory;
	}

	@Override
	public MultiStateOverlay getData()
	{
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext()
	{
		return _contentContext;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd)
	{
		for (StateView view : _stateViews.values())
		{
			view.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
		}
		// Scaling can change the children's sizes, so a new layout pass is requested.
		requestLayout();
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean viewInMotion)
	{
		for (StateView view : _stateViews.values())
		{
			view.setViewportWhenScaled(viewport, viewInMotion);
		}
	}

	@Override
	public void onImmediateScreenEnter()
	{
		// Entering the screen fires an ENTERVIEW event for bindings.
		dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
	}

	@Override
	public void onImmediateScreenExit()
	{
		// Leaving the screen ends any slideshow.
		stopSlideshow();
	}

	// ---------------------------------------------------------------------------------------------
	// Gestures

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Each touch starts a fresh swipe measurement.
			_swipeDistance = 0;
			_swiping = false;
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			dispatchEvent(OnEventOverlayBinding.Type.CLICK);
			// The tap counts as handled only when the overlay has bindings.
			return !_overlay.bindings.isEmpty();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
			return false;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta)
		{
			// No swipe behaviour, or fewer than two states, means the overlay takes no drag.
			if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _stateIds.size() < 2)
			{
				return null;
			}
			boolean horizontal = isHorizontalSwipe();
			// Splits the drag into the component along the swipe axis and the one across it.
			int along = horizontal ? delta.x : delta.y;
			int across = horizontal ? delta.y : delta.x;
			// Only drags along the swipe axis are taken.
			if (!_swiping && Math.abs(across) > Math.abs(along))
			{
				return null;
			}
			// At the end of a non-circular overlay, the drag goes on to the views behind.
			boolean forward = swipeIsForward(along);
			// Checked only before the drag has moved (_swipeDistance 0), so a swipe already in
			// progress keeps its drag.
			if (!_overlay.circularViewEnabled && isAtEnd(forward) && _swipeDistance == 0)
			{
				return null;
			}
			// Nothing is left for other views and only the axis component is consumed; a
			// horizontal delta (12, 3) consumes (12, 0).
			ScrollDescriptor descriptor = new ScrollDescriptor();
			descriptor.delta.x = 0;
			descriptor.delta.y = 0;
			descriptor.consumed.x = horizontal ? delta.x : 0;
			descriptor.consumed.y = horizontal ? 0 : delta.y;
			return descriptor;
		}

		@Override
		public Vector2D doScroll(Vector2D source, Vector2D delta, ScrollDescriptor lastUsed)
		{
			_swiping = true;
			// Sums the axis movement of the drag; deltas 30, 25 and -5 give 50.
			_swipeDistance += isHorizontalSwipe() ? delta.x : delta.y;
			return delta;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (!_swiping)
			{
				return false;
			}
			_swiping = false;
			// Negated so a finger moving left or up becomes a positive scroll; velocityX -800
			// gives 800, forward for HORIZONTAL.
			float velocity = isHorizontalSwipe() ? -velocityX : -velocityY;
			changeStateBySwipe(swipeIsForward(velocity));
			return true;
		}

		@Override
		public boolean onUp(MotionEvent ev)
		{
			if (!_swiping)
			{
				return false;
			}
			_swiping = false;
			// Example: a 500-pixel-wide horizontal overlay needs a drag of at least 100 pixels.
			int size = isHorizontalSwipe() ? getWidth() : getHeight();
			if (Math.abs(_swipeDistance) >= size * SWIPE_THRESHOLD)
			{
				changeStateBySwipe(swipeIsForward(_swipeDistance));
			}
			// A drag below the threshold is still consumed but leaves the state as it was.
			return true;
		}
	};

	private boolean isHorizontalSwipe()
	{
		return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
				|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
	}

	/**
	 * A drag toward higher scroll positions (finger going left or up) goes forward, unless the
	 * swipe behaviour is reversed.
	 */
	private boolean swipeIsForward(float scrollAmount)
	{
		boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
				|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
		// Positive means forward and the reverse behaviours flip it; a scroll of 50 with
		// HORIZONTAL_REVERSE goes backward.
		return (scrollAmount > 0) != reverse;
	}

	private void changeStateBySwipe(boolean forward)
	{
		stopSlideshow();
		// Swipes wrap round only on circular overlays; the distance resets for the next drag.
		showNextState(forward, !_overlay.circularViewEnabled);
		_swipeDistance = 0;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		// One listener object serves both the gesture and the double-tap callbacks.
		return _gestureListener;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Steps a multi-state overlay through its states on a timer, as a play-slideshow action asks.
	 */
	public static class PlaySlideshowTask implements Runnable
	{
		private final MultiStateOverlayView _view;
		private final PlaySlideshowOverlayAction _action;
		private final ExecutionDelegate _delegate;
		private final ThreadUtils _threadUtils;
		/**
		 * Gates run and stop; a pending post that fires after stop does nothing.
		 */
		private boolean _running = false;
		/**
		 * Counts successful steps, for the loop limit.
		 */
		private int _steps = 0;

		PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate, ThreadUtils threadUtils)
		{
			_view = view;
			_action = action;
			_delegate = delegate;
			_threadUtils = threadUtils;
		}

		void start()
		{
			_running = true;
			// The first step comes after one delay, not at once.
			_threadUtils.postOnUiThread(this, _action.delayInMs, true);
		}

		/**
		 * Stops the slideshow and tells the delegate it was cancelled.
		 */
		void stop()
		{
			// Only a running task acts, so a second stop does not cancel the delegate again.
			if (_running)
			{
				_running = false;
				// Drops the pending step from the UI thread queue.
				_threadUtils.removeUiThreadRunnable(this);
				if (_delegate != null)
				{
					_delegate.cancel();
				}
			}
		}

		private void finish()
		{
			// A natural end clears the view's reference and reports done rather than cancel.
			_running = false;
			_view.onSlideshowFinished(this);
			if (_delegate != null)
			{
				_delegate.done();
			}
		}

		@Override
		public void run()
		{
			if (!_running)
			{
				return;
			}
			boolean forward = !_action.reverseDirection;
			// Stops at the end when asked to, or when the overlay does not wrap round.
			boolean stopAtEnd = _action.stopAtEnd || !_view._overlay.circularViewEnabled;
			// False at the end with stopAtEnd, or with a single state, ends the slideshow.
			if (!_view.showNextState(forward, stopAtEnd))
			{
				finish();
				return;
			}
			_steps++;
			int stateCount = _view._stateIds.size();
			// A positive loop count ends the slideshow after that many rounds of the states.
			if (_action.loopCount > 0 && stateCount > 0 && _steps >= _action.loopCount * stateCount)
			{
				finish();
				return;
			}
			// Ends right after showing the last state instead of waiting one more delay to find
			// it.
			if (stopAtEnd && _view.isAtEnd(forward))
			{
				finish();
				return;
			}
			// Schedules the next step after the action's delay.
			_threadUtils.postOnUiThread(this, _action.delayInMs, true);
		}
	}

	/**
	 * Creates the slideshow tasks of play-slideshow actions.
	 */
	public static class PlaySlideshowTaskFactory
	{
		public PlaySlideshowTaskFactory()
		{
		}

		PlaySlideshowTask create(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate, ThreadUtils threadUtils)
		{
			return new PlaySlideshowTask(view, action, delegate, threadUtils);
		}
	}
}
