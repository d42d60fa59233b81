package com.albevio.dexter.android.walsworth.content.delegates;

import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.signal.Signal;

/**
 * Callbacks a content item receives as it moves relative to the visible window, plus queries for
 * its state, readiness and visibility.
 */
public interface IContentLifecycle {
		
	//Important: Do not change the order.
	public enum LifecycleState {
		/**
		 * Ordinals rank closeness to the window. Callers compare ordinal(), so state.ordinal() >
		 * OUTSIDE.ordinal() means FAR, NEAR or IN_VIEW.
		 */
		EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW
	};
	
	public enum ReadyState { NONE, PARTIAL, FULL };
	
	public void onOutside();
	
	public void onFar(int subPriority, final WindowLocation location);

	public void onNear(int subPriority, final WindowLocation location);
	
	public void onInView();

	public void onExitFar();

	public void onExitInView();
	
	public void onFocus();
	
	public void onUnfocus();

	public LifecycleState getLifecycleState();
	
	public boolean isFocused();
	
	public void setReadyState(final ReadyState readyState);
	
	public ReadyState getReadyState();
	
	// Adds a visibility blocker.
	// Return true if this was the first one to be added.
	public boolean addVisibilityBlocker(final Object object);
	
	// Removes a visibility blocker.
	// Return true if this was the last one to remove, false if there are still blockers remaining.
	public boolean removeVisibilityBlocker(final Object object);
	
	public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler);
	
	public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler);
	
	/**
	 * Carries the View visibility constant each time blockers hide or reveal the content.
	 */
	public Signal<Integer> getChangingVisibilitySignal();
	
}
