/*
 * Describes an interactive overlay made of named states, each holding its own child overlays and a
 * reference back to this parent. Swipe direction, circular wrapping, hidden-until-triggered and a
 * 500 transition duration configure how the states change.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Interactive overlay container which manages behaviors, states, and scrolling within a ScrollableOverlayView
 */
public class MultiStateOverlay extends BindableOverlay {
	/**
	 * Iteration follows insertion order; the map reference is final, but callers fill its
	 * contents.
	 */
	public final Map<String, State> states = new LinkedHashMap<String, MultiStateOverlay.State>();
	/**
	 * Starts null until assigned and is held apart from the map.
	 */
	public State defaultState;
	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	
	public enum SwipeBehavior {
		NONE,
		VERTICAL,
		VERTICAL_REVERSE,
		HORIZONTAL,
		HORIZONTAL_REVERSE,
	}
	
	public static class State {
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> children = new ArrayList<Overlay>();
		
		public State(String name, MultiStateOverlay parent) {
			this.id = name;
			this.parent = parent;
		}
		
		@Override
		public String toString() {
			// A State prints as its id.
			return this.id;
		}
	}

	public MultiStateOverlay(String id) {
		super(id);
	}
	
}
