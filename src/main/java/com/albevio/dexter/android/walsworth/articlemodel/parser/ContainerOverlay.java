/*
 * Holds a container overlay's settings (layout policy, scroll indicators, hidden-until-triggered,
 * circular view, state transition duration, default state) with its child overlays, state map and
 * events. The lists and map are final, so they can't be replaced, only filled in place.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.articlemodel.BindableOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * This class stores things like
 * - layout policy
 * - transition states, events
 * - other metadata
 * - overlays
 */
class ContainerOverlay extends BindableOverlay
{
	enum LayoutPolicy
	{
		NONE("none"),
		SNAP("snap");
		
		private String _name;
		
		LayoutPolicy(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Exact, case-sensitive match on the xml names, so "Snap" throws; null also throws
		 * IllegalArgumentException instead of falling back to NONE.
		 */
		public static LayoutPolicy fromString(CharSequence value)
		{
			if (value != null) {
				for (LayoutPolicy e : LayoutPolicy.values()) {
					if (e.toString().contentEquals(value)) {
						return e;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	public String defaultState;
	
	public final List<Overlay> children = new ArrayList<Overlay>();	
	/**
	 * LinkedHashMap keeps states in insertion order, so iteration follows the order the states
	 * were added.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
	
	public ContainerOverlay(String name) {
		super(name);
	}
}
