/*
 * Extends the content lifecycle with automatic start and binding-service registration for an
 * overlay view. Becoming in view, gaining focus or losing a visibility blocker each tries an
 * auto-start, which goes ahead only when the overlay is in view, focused and unblocked. The start
 * runs through a DelayedStarter, inline or on the executor, after an optional delay. Near, far,
 * exit-far and the fragment's stopped signal cancel a pending start, while unfocusing clears the
 * starter so a later focus can start again.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

	/**
	 * Null means an auto-start may be scheduled; non-null means one is pending, has already fired,
	 * or was claimed by a manual start, and it blocks new auto-starts.
	 */
	private DelayedStarter _starter;
	
	private OverlayBindingActionService _bindingService;
	private final CollectionContext _context;
	private final Signal.Handler<Void> _fragmentPausedHandler;
	
	private boolean _autoStart;
	private int _autoStartDelay;
	private Executor _executor;
	
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean shouldAutoStart, int autoStartDelay, 
			final CollectionContext context, Executor executor, SignalFactory signalFactory) {
		
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		
		_bindingService = bindingService;
		_autoStart = shouldAutoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;

		_context = context;
		if (_context != null) {
			// Created only when a context exists; without one, only the lifecycle callbacks cancel
			// a pending start.
			_fragmentPausedHandler = new Signal.Handler<Void>() {
				@Override
				public void onDispatch(final Void data) {
					// don't cancel the auto start if the config is just changing
					if (!OverlayLifecycleDelegate.this._context.getActivity().isChangingConfigurations()) {
						cancelAutoStart();
					}
				}
			};
			// removed again in onExitFar
			_context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
		} else {
			_fragmentPausedHandler = null;
		}
	}
	
	public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay, 
			final CollectionContext context, Executor executor, SignalFactory signalFactory) {
		this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
	}
	
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		// Auto-start is off here, so the null context and executor are never used by autoStart.
		this(content, bindingService, false, 0, null, null, signalFactory);
	}
	
	@Override
	public void onInView() {
		
		// Registration comes before the base transition on in-view, near and far alike, so the
		// service has the overlay whichever state is entered first.
		registerWithBindingService();
		
		super.onInView();
		autoStart();
	}
	
	
	/**
	 * Override to perform autostart specific functions 
	 */
	public void onAutoStart() {
		// override to perform autostart specific functions
	}
	
	/**
	 * Allows to start this content if client requires manual starts
	 */
	public void manuallyStart() {
		
		if( _state != IContentLifecycle.LifecycleState.IN_VIEW ) {
			// should only be providing a manual start
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
			return;
		}

		// A manual start cancels a pending auto-start and keeps a starter marked as started, so
		// auto-start does not repeat until resetAutoStart.
		if( _starter == null ) {
			// This zero-delay starter is never run; it only marks a start, so autoStart sees a
			// non-null starter and skips.
			_starter = new DelayedStarter(0);
		}
		// Locks the same monitor as DelayedStarter.run, so this cannot interleave with a starter
		// that is checking its flags.
		synchronized (_starter) {
			_starter.cancel();
			_starter._hasStarted = true;
		}
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation before) {
		
		registerWithBindingService();
		
		super.onNear(subPriority, before);
		cancelAutoStart();
	}
	@Override
	public void onFar(int subPriority, WindowLocation before) {
		
		registerWithBindingService();
		
		super.onFar(subPriority, before);
		cancelAutoStart();
	}
	
	/**
	 * Clients should override to unload content
	 * 
	 */
	@Override
	public void onExitFar() {
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		if (_context != null) {
			_context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
		}
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		autoStart();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		// reset so that if we return to focus, autostart does not occur until the user hits start again
		resetAutoStart();
	}

	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		boolean setVisible = super.removeVisibilityBlocker(blocker);
		autoStart();
		return setVisible;
	}

	protected boolean canAutoStart() {
		// All three conditions use state kept by the base class. For example, an in-view, focused
		// overlay with one visibility blocker waits until removeVisibilityBlocker calls autoStart
		// again.
		return ( _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty() );
	}
	
	private void autoStart() {
		
		// The null check makes each starter fire at most once: after firing it stays set until
		// resetAutoStart clears it.
		if( _autoStart && _starter == null && canAutoStart() ) {
		
			if( _autoStartDelay <= 0 ) {
				_starter = new DelayedStarter(0);
				if (_executor != null) {
					_executor.execute(_starter);
				} else {
					// Without an executor a zero-delay start runs synchronously on the calling
					// thread, inside the lifecycle callback.
					_starter.run();
				}
			}
			else {
				_starter = new DelayedStarter(_autoStartDelay);
				// A positive delay is handed to the executor because run blocks in wait for the
				// whole delay.
				_executor.execute(_starter);
			}
		}
	}
	
	protected void resetAutoStart() {
		// Unlike cancelAutoStart, this drops the starter even if it already fired, so auto-start
		// can happen again on the next focus.
		if( _starter != null ) {
			_starter.cancel();
			_starter = null;
		}
	}
	
	private void cancelAutoStart() {
		
		// cancel returns false once the starter has fired, so a fired starter stays in place and
		// blocks another auto-start; for example, onNear after an auto-start leaves _starter set.
		if( _starter != null && _starter.cancel() ) {
			// a starter canceled before it started can be replaced
			_starter = null;
		}
		
	}
	
	private void registerWithBindingService() {
		if( _bindingService != null ) {
			// Both casts assume the content is an IOverlayView whose dynamic content is an
			// Article.
			Article article = (Article)((IOverlayView)_content).getContentContext().getDynamicContent();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}
	
	private void unregisterWithBindingService() {
		if( _bindingService != null ) {
			Article article = (Article)((IOverlayView)_content).getContentContext().getDynamicContent();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}
	
	private class DelayedStarter implements Runnable {
		
		private boolean _canceled;
		private int _delay;
		private boolean _hasStarted;
		
		public DelayedStarter(int delay) {
			
			_canceled = false;
			_hasStarted = false;
			_delay = delay;
		}
		
		@Override
		public synchronized void run() {
			if( _delay > 0 ) {
				try {
					// wait releases the starter's monitor, so cancel can enter during the delay
					// and its notifyAll ends the wait early; the flags are then checked below.
					wait(_delay);
				}
				catch( InterruptedException e ) {
					// do nothing, check canceled flag
				}
			}
			// State and focus are read again after the delay because the overlay may have left
			// view or lost focus meanwhile; visibility blockers are not checked here.
			if (!_canceled && OverlayLifecycleDelegate.this._state == IContentLifecycle.LifecycleState.IN_VIEW && OverlayLifecycleDelegate.this._isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			// True when cancelling came before the start, false when the starter had already fired
			// or was marked started by manuallyStart.
			return !_hasStarted;
		}
	}
	
	
}
