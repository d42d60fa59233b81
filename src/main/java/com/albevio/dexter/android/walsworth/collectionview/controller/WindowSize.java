package com.albevio.dexter.android.walsworth.collectionview.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The loading window of one lifecycle pass: the nine WindowLocations around the element in view, a
 * horizontal slice (FAR_LEFT .. FAR_RIGHT through IN_VIEW) and a vertical one (FAR_UP .. FAR_DOWN
 * through IN_VIEW). Entities are placed one after the other, each at the location of its distance
 * from the focus element (its center), and consume the locations their content fills. A location
 * consumed by one entity is not given to the next, and a disabled location is never given.
 */
public class WindowSize {

	private static final WindowLocation[] HORIZONTAL = {
			WindowLocation.FAR_LEFT, WindowLocation.NEAR_LEFT, WindowLocation.IN_VIEW,
			WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT };
	private static final WindowLocation[] VERTICAL = {
			WindowLocation.FAR_UP, WindowLocation.NEAR_UP, WindowLocation.IN_VIEW,
			WindowLocation.NEAR_DOWN, WindowLocation.FAR_DOWN };
	/** Index of IN_VIEW in both slices. */
	private static final int SLICE_CENTER = 2;

	private final Set<WindowLocation> _consumed;
	private final Set<WindowLocation> _entityLocations = EnumSet.noneOf(WindowLocation.class);
	private WindowLocation _center = WindowLocation.IN_VIEW;
	private boolean _disabled = false;

	public WindowSize() {
		this(EnumSet.noneOf(WindowLocation.class));
	}

	private WindowSize(Set<WindowLocation> consumed) {
		_consumed = consumed;
	}

	/**
	 * The window for the next entity of this pass: it shares the locations consumed so far and
	 * keeps its own center and locations, which its entity reads again when the pass sets the
	 * lifecycle of each location.
	 */
	public WindowSize nextEntity() {
		return new WindowSize(_consumed);
	}

	/**
	 * Returns the horizontal location at the given signed distance from the element in view, or
	 * null outside the window (more than two elements away).
	 */
	public static WindowLocation horizontalLocationAt(int distance) {
		int index = SLICE_CENTER + distance;
		return index >= 0 && index < HORIZONTAL.length ? HORIZONTAL[index] : null;
	}

	/**
	 * Starts placing the next entity, centred on the given location. Returns false if that location
	 * is already taken or disabled, so the entity has no room in this window.
	 */
	public boolean beginEntity(WindowLocation center) {
		_center = center;
		_entityLocations.clear();
		_disabled = false;
		return center != null && isAvailable(center);
	}

	public WindowLocation getCenterLocation() {
		return _center;
	}

	/**
	 * The locations the current entity has consumed, in loading priority: nearest first, then by
	 * sub-priority.
	 */
	public List<WindowLocation> getEntityLocations() {
		List<WindowLocation> locations = new ArrayList<WindowLocation>();
		if (!_disabled) {
			locations.addAll(_entityLocations);
		}
		Collections.sort(locations, LOCATION_PRIORITY);
		return locations;
	}

	/**
	 * Gives the current entity only its center location.
	 */
	public void consumeCenterLocation() {
		consume(_center);
	}

	/**
	 * Gives the current entity the whole vertical slice through its center: the center itself and,
	 * when the center is in view, the free locations above and below it.
	 */
	public void consumeVerticalSlice() {
		consume(_center);
		if (_center == WindowLocation.IN_VIEW) {
			for (WindowLocation location : VERTICAL) {
				if (location != WindowLocation.IN_VIEW && isAvailable(location)) {
					consume(location);
				}
			}
		}
	}

	/**
	 * Finds the pages of a horizontally paged entity that fit around its focus page. The center
	 * holds the focus page; the free locations right of it hold the following pages and those left
	 * of it the preceding ones, up to the first and last page. Writes the first and last page that
	 * fit into range[0] and range[1] and consumes the locations that hold a page; the others are
	 * left to the next entity.
	 */
	public void unconsumeAroundHorizontalSlice(int[] range, int focusIndex, int firstIndex, int lastIndex) {
		unconsumeAroundSlice(HORIZONTAL, range, focusIndex, firstIndex, lastIndex);
	}

	/**
	 * As unconsumeAroundHorizontalSlice, along the vertical slice. Only an entity centred in view
	 * has a vertical slice; any other one gets its focus page alone.
	 */
	public void unconsumeAroundVerticalSlice(int[] range, int focusIndex, int firstIndex, int lastIndex) {
		if (_center == WindowLocation.IN_VIEW) {
			unconsumeAroundSlice(VERTICAL, range, focusIndex, firstIndex, lastIndex);
		} else {
			range[0] = focusIndex;
			range[1] = focusIndex;
			consume(_center);
		}
	}

	private void unconsumeAroundSlice(WindowLocation[] slice, int[] range, int focusIndex, int firstIndex, int lastIndex) {
		int centerIndex = indexOf(slice, _center);
		range[0] = focusIndex;
		range[1] = focusIndex;
		consume(_center);
		if (centerIndex < 0) {
			return;
		}
		for (int i = centerIndex + 1; i < slice.length; i++) {
			int page = focusIndex + (i - centerIndex);
			if (page > lastIndex || !isAvailable(slice[i])) {
				break;
			}
			consume(slice[i]);
			range[1] = page;
		}
		for (int i = centerIndex - 1; i >= 0; i--) {
			int page = focusIndex - (centerIndex - i);
			if (page < firstIndex || !isAvailable(slice[i])) {
				break;
			}
			consume(slice[i]);
			range[0] = page;
		}
	}

	/**
	 * Withdraws the current entity from the window: it gets no location in this pass. The locations
	 * it had taken stay taken, so no other entity loads into them.
	 */
	public void setLocationsToDisabled() {
		_disabled = true;
	}

	public boolean isConsumed(WindowLocation location) {
		return _consumed.contains(location);
	}

	private boolean isAvailable(WindowLocation location) {
		return location.isEnabled() && !_consumed.contains(location);
	}

	private void consume(WindowLocation location) {
		if (location != null && location.isEnabled() && (_entityLocations.contains(location) || !_consumed.contains(location))) {
			_consumed.add(location);
			_entityLocations.add(location);
		}
	}

	private static int indexOf(WindowLocation[] slice, WindowLocation location) {
		for (int i = 0; i < slice.length; i++) {
			if (slice[i] == location) {
				return i;
			}
		}
		return -1;
	}

	/** Nearest to the element in view first, then by sub-priority. */
	public static final java.util.Comparator<WindowLocation> LOCATION_PRIORITY = new java.util.Comparator<WindowLocation>() {
		@Override
		public int compare(WindowLocation a, WindowLocation b) {
			int byDistance = Math.abs(a.getDistanceFromInView()) - Math.abs(b.getDistanceFromInView());
			return byDistance != 0 ? byDistance : a.getSubPriorityWithinWindow() - b.getSubPriorityWithinWindow();
		}
	};
}
