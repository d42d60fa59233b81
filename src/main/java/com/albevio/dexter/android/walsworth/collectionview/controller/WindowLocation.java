/*
 * Names the nine slots of a window around the element in view, and pairs each slot with a
 * lifecycle state, a signed distance and a tie-break priority. Enum constants are single shared
 * instances, so a state or enabled flag set on one is seen everywhere.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation {
	/**
	 * The sign of the distance gives the direction, positive for right and down and negative for
	 * left and up, and its size is 1 for NEAR and 2 for FAR. The sub-priority orders right 0, down
	 * 1, left 2, up 3.
	 */
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
	NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(LifecycleState.NEAR, -1, 3, true),
	FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(LifecycleState.FAR, -2, 2, true),
	FAR_UP(LifecycleState.FAR, -2, 3, true);

	private final LifecycleState _initialState; // always safe to read because it is assigned once at construction time and then never modified
	private final int _distanceFromCenter;
	private final int _subPriorityWithinWindow;
	private volatile boolean _enabled;
	private LifecycleState _state;

	WindowLocation(LifecycleState state, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled) {
		_initialState = state;
		_state = state;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_enabled = enabled;
	}

	public LifecycleState getLifecycleState() {
		return _state;
	}

	public void setLifecycleState(LifecycleState state) {
		_state = state;
	}

	public int getDistanceFromInView() {
		return _distanceFromCenter;
	}

	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Restores only the constructor's lifecycle state; the enabled flag is left unchanged.
	 */
	public void reset() {
		_state = _initialState;
	}

}
