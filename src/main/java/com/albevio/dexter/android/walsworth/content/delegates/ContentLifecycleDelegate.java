/*
 * Tracks where one piece of content sits relative to the visible window and turns that into a
 * lifecycle state, a window location and a reusable LoadPriority. Each transition method saves the
 * old state before setting the new one, and calls the onExitInView hook only when the old state
 * was IN_VIEW. Subclasses override that hook and the transitions to load or unload real content.
 * Two further mechanisms run independently: a ready state guarded by its own lock, which fires the
 * ready-to-display signal, and a set of visibility blockers that hides the content view while any
 * blocker is held.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import android.view.View;

import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {
	
	protected final IContent _content;
	
	protected LoadPriority _loadPriority;
	
	protected final LoadPriority.ContentType _contentType;
	/**
	 * The previous state is only read right after a transition, to tell whether the content has
	 * just left IN_VIEW. Both values start at OUTSIDE.
	 */
	protected IContentLifecycle.LifecycleState _state = IContentLifecycle.LifecycleState.OUTSIDE, _prevState = IContentLifecycle.LifecycleState.OUTSIDE;
	/**
	 * Null whenever the state is OUTSIDE or EXIT_FAR.
	 */
	protected WindowLocation _location = null;
	protected boolean _isFocused = false;
		
	/**
	 * Any object can act as a blocker. The view is hidden when the first blocker arrives and shown
	 * again when the last one leaves.
	 */
	protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
	protected ReadyState _readyState = ReadyState.NONE; 
	private final Object _readyStateLock = new Object();
	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	/**
	 * Mirrors what is registered on the signal, so a handler added twice is registered once and a
	 * removal is only forwarded for a handler that was added.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, final SignalFactory signalFactory) {
		_content = content;
		_contentType = contentType;
		_readyToDisplaySignal = signalFactory.createSignal();
		_readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
		_changingVisibilitySignal =	signalFactory.createSignal();
	}
	
	@Override
	public void onOutside() {
		// The current state must be saved before it is overwritten. Otherwise the IN_VIEW check
		// below would compare against the new state.
		_prevState = _state;
		_state = IContentLifecycle.LifecycleState.OUTSIDE;
		_location = null;
		// A repeated onOutside after leaving IN_VIEW sees OUTSIDE as the previous state, so
		// onExitInView fires once.
		if (_prevState == LifecycleState.IN_VIEW)
			onExitInView();
	}
	
	@Override
	public void onFar(int subPriority, final WindowLocation location) {
		_prevState = _state;
		_state = IContentLifecycle.LifecycleState.FAR;
		_location = location;
		updateLoadPriority(subPriority);
		if (_prevState == LifecycleState.IN_VIEW)
			onExitInView();
	}
	
	@Override
	public void onNear(int subPriority, final WindowLocation location) {
		_prevState = _state;
		_state = IContentLifecycle.LifecycleState.NEAR;
		_location = location;
		updateLoadPriority(subPriority);
		if (_prevState == LifecycleState.IN_VIEW)
			onExitInView();
	}
	
	@Override
	public void onInView() {
		_prevState = _state;
		_state = IContentLifecycle.LifecycleState.IN_VIEW;
		_location = WindowLocation.IN_VIEW;
		// onInView never calls onExitInView, so IN_VIEW followed by IN_VIEW triggers no exit.
		updateLoadPriority(0 /*No priorities for in view content*/);
	}
	
	@Override
	public void onExitFar() {
		_prevState = _state;
		_state = IContentLifecycle.LifecycleState.EXIT_FAR;
		_location = null;
		// Leaving the far range drops the priority and every ready-to-display handler, so
		// listeners must register again if the content comes back.
		_loadPriority = null;
		_readyToDisplaySignal.removeAll();
		_readyToDisplayHandlers.clear();
		if (_prevState == LifecycleState.IN_VIEW)
			onExitInView();
	}
	
	@Override
	public void onExitInView() {
		
	}
	
	@Override
	public void onFocus() {
		_isFocused = true;
	}
	
	@Override
	public void onUnfocus() {
		_isFocused = false;
	}

	@Override
	public synchronized LifecycleState getLifecycleState() {
		return _state;
	}
	
	public synchronized WindowLocation getWindowLocation() {
		return _location;
	}
	
	@Override
	public synchronized boolean isFocused() {
		return _isFocused;
	}
	
	@Override
	public void setReadyState(final ReadyState readyState) {
		synchronized(_readyStateLock) {
			// The signal fires only on a real change, and handlers run while the lock is held. For
			// example, NONE then FULL then FULL dispatches once.
			if (_readyState != readyState) {
				_readyState = readyState;
				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}
	
	public synchronized LoadPriority getLoadPriority() {
		return _loadPriority;
	}
	
	@Override
	public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler) {
		// HashSet.add returns false for a handler that is already present, which keeps duplicates
		// off the signal.
		if (_readyToDisplayHandlers.add(handler))
			_readyToDisplaySignal.add(handler);
	}
	
	@Override
	public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.remove(handler))
			_readyToDisplaySignal.remove(handler);
	}
	
	@Override
	public ReadyState getReadyState() {
		synchronized(_readyStateLock) {
			return _readyState;
		}
	}
	
	@Override
	public boolean addVisibilityBlocker(final Object object) {
		// Returns true only when this add takes the set from empty to one. For example, add A
		// hides the view and returns true; add B returns false; remove A returns false; remove B
		// shows the view and returns true.
		if (_visibilityBlockers.add(object) && _visibilityBlockers.size() == 1) {
			setContentVisibility(object, View.INVISIBLE);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean removeVisibilityBlocker(final Object object) {
		if (_visibilityBlockers.remove(object) && _visibilityBlockers.isEmpty()) {
			setContentVisibility(object, View.VISIBLE);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the view's visibility and passes the same View constant to changing-visibility
	 * listeners.
	 */
	protected void setContentVisibility(final Object object, final int visibility) {
		_content.getView().setVisibility(visibility);
		_changingVisibilitySignal.dispatch(visibility);
	}
	
	@Override
	public Signal<Integer> getChangingVisibilitySignal() {
		return _changingVisibilitySignal;
	}

	/**
	 * Keeps the existing LoadPriority when type, state and sub-priority all match. For example,
	 * onNear(2) twice reuses one object, and a following onFar(2) creates a new one because the
	 * state differs. Callers must set _state first.
	 */
	protected void updateLoadPriority(int subPriority) {
		if (_loadPriority == null 
				|| _loadPriority.getContentType() != _contentType 
				|| _loadPriority.getLifecycleState() != _state 
				|| _loadPriority.getSubPriority() != subPriority)
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
	}
	
}
