/*
 * Tracks estimated and actual memory use of content and warns listeners through three signals that
 * are dispatched on the UI thread. A caller calls startMemoryPass, then addContent and
 * removeContent to sum per-content estimates against a budget of 40% of device memory, then
 * endMemoryPass. endMemoryPass checks real usage against 80% of device memory and may post the low
 * memory signal. onOutOfMemory handles each failing content once. On the first failure it pushes
 * every window location except IN_VIEW to OUTSIDE; after that, only IN_VIEW failures trigger a
 * delayed retry. onLifecycleWindowsInvalidated clears that state and posts the reserved memory
 * invalidation signal.
 */
package com.albevio.dexter.android.walsworth.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle.LifecycleState;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	BitmapUtils _bitmapUtils;
	@Inject
	PreferencesService _preferencesService;

	private boolean _memoryUpdateActive = false;
	private boolean _loadWindowsDecreased = false;

	private int _reservedMemory = 0;

	private boolean _inViewContentCanFit = true;
	
	private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();
	
	private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
	private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;
	private final SignalFactory.SignalImpl<Void> _lowMemorySignal;

	/**
	 * The listener is static, so every instance shares it, and it acts on the WindowLocation
	 * values, which are shared as well.
	 */
	private static final AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
		
		@Override
		public void onAccessibilityStateChanged(final boolean enabled) {
			// Disable every window location other than IN_VIEW while accessibility is turned on
			for (final WindowLocation location : WindowLocation.values()) {
				if (location != WindowLocation.IN_VIEW) {
					location.setEnabled(!enabled);
				}
				
			}
		}
	};

	@Inject
	public MemoryManager(final SignalFactory signalFactory) {
		// The fields must be filled before the lines below, because the constructor reads
		// _deviceUtils to compute the limits.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_invalidateReservedMemorySignal = signalFactory.createSignal();
		_outOfMemorySignal = signalFactory.createSignal();
		_lowMemorySignal = signalFactory.createSignal();
		// getMaxMemory is scaled by 1024*1024, so it is taken as megabytes. For example, 256 gives
		// 268,435,456 bytes. The reserved limit is then 107,374,182 and the in-use limit is
		// 214,748,364. Values of 2048 or more do not fit in an int after scaling.
		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
		_maxReservedMemory = (int) (_maxDeviceMemory * .4f);
		_maxInUseMemory = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * .8f);

		// Listen to accessibility changes and update the window locations as necessary
		final AccessibilityManager am = _deviceUtils.getAccessibilityManager();
		if (am != null) {
			am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
			// The listener only fires on changes, so it is called once here to apply the current
			// accessibility state right away.
			_accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
		}
	}

	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}

	public Signal<Void> getOutOfMemorySignal() {
		return _outOfMemorySignal;
	}

	public Signal<Void> getLowMemorySignal() {
		return _lowMemorySignal;
	}

	/**
	 * A second start before endMemoryPass throws. Each pass begins from zero reserved memory, with
	 * IN_VIEW content assumed to fit.
	 */
	public synchronized void startMemoryPass() {
		if (_memoryUpdateActive) {
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}

		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_memoryUpdateActive = true;
	}

	/**
	 * The estimate is added even when false is returned, so the caller must still remove it if it
	 * gives up the content. For example, with a limit of 100 and 90 reserved, adding 20 makes 110
	 * and returns false. If that request was IN_VIEW, any later non-IN_VIEW add in this pass
	 * throws.
	 */
	public boolean addContent(final IContent content, final WindowLocation location, final LifecycleState requestedState) {
		if (!_inViewContentCanFit && requestedState != LifecycleState.IN_VIEW) {
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}

		final int memory = content.getMemoryEstimate(requestedState);
		_reservedMemory += memory;

		boolean enoughToAdd = false;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, requestedState, content.getClass()
				.getSimpleName(), memory);

		if (_reservedMemory > _maxReservedMemory) {
			if(requestedState == LifecycleState.IN_VIEW) {
				_inViewContentCanFit = false;
			}
		} else {
			enoughToAdd = true;
		}
		return enoughToAdd;
	}

	/**
	 * Pass the same requested state used when adding, so the estimate subtracted matches the one
	 * added.
	 */
	public void removeContent(final IContent content, final WindowLocation location, final LifecycleState requestedState) {
		final int memory = content.getMemoryEstimate(requestedState);
		_reservedMemory -= memory;

		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, requestedState, content.getClass()
				.getSimpleName(), memory);
	}

	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive) {
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}

		DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

		// The low memory check uses real usage from the device, not the reserved estimate summed
		// during the pass.
		_memoryUpdateActive = false;

		// Notify listeners if we're low on memory
		if (isLowMemory()) {
			DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
			_threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
		}
	}

	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}

	public boolean isLowMemory() {
		final int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
		return inUseMemory >= _maxInUseMemory;
	}

	/**
	 * Repeat reports are detected through HashSet equality, so the same content is handled once
	 * until onLifecycleWindowsInvalidated clears the set.
	 */
	public synchronized void onOutOfMemory(final Object content, final LifecycleState state) {

		// If we've already dealt with this out of memory error, ignore it.
		if (_outOfMemoryContent.contains(content)) {
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
			return;
		} else {
			_outOfMemoryContent.add(content);
		}

		// If this is the first time we've received an out of memory error since reset, make adjustments
		// to help avoid additional out of memory errors
		if (!_loadWindowsDecreased) {
			// Only the first new failure after a reset shrinks the windows and signals at once.
			_loadWindowsDecreased = true;

			DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);

			// Decrease the load windows of other locations so that they are OUTSIDE
			for (final WindowLocation location : WindowLocation.values()) {
				if (location != WindowLocation.IN_VIEW) {
					location.setLifecycleState(LifecycleState.OUTSIDE);
				}
			}

			// Immediately dispatch the out of memory signal
			_threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);

			// If the content in view couldn't load, we need to retry
		} else if (state == LifecycleState.IN_VIEW) {
			// If something failed while IN_VIEW, wait a few seconds before retrying
			DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, content.getClass().getSimpleName(), 3000);
			
			// Later IN_VIEW failures post the out of memory signal again after a 3000 ms delay,
			// which lets listeners retry the load.
			_threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
		} else {
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
		}
	}

	/**
	 * Undoes the window decrease, forgets handled content and tells listeners that reserved memory
	 * estimates are out of date.
	 */
	public synchronized void onLifecycleWindowsInvalidated() {

		// Reset all of the window locations
		for (final WindowLocation location : WindowLocation.values()) {
			location.reset();
		}
		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();

		DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}

	/**
	 * Dispatches the reserved memory invalidation signal; posted to the UI thread.
	 */
	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};

	/**
	 * Dispatches the low memory signal; posted to the UI thread.
	 */
	private final Runnable _lowMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_lowMemorySignal.dispatch(null);
		}
	};

	/**
	 * Dispatches the out of memory signal; posted to the UI thread.
	 */
	private final Runnable _outOfMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_outOfMemorySignal.dispatch(null);
		}
	};
	/**
	 * These three limits are set once in the constructor, in bytes.
	 */
	private final int _maxDeviceMemory;
	private final int _maxReservedMemory;
	private final int _maxInUseMemory;

	/**
	 * Holds content already reported out of memory since the last invalidation.
	 */
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

	/**
	 * Start/Stop a bunch of in-memory bitmaps to simulate low memory conditions 
	 */
	public void simulateLowMemoryCondition(final boolean enabled) {
		// Allocates 500x500 ARGB_8888 bitmaps until the estimated total covers the gap between
		// current usage and the in-use limit. For example, with a 64,748,364 byte gap and an
		// estimate of 1,000,000 bytes per bitmap, it allocates 65 bitmaps. Disabling the
		// simulation only drops the list's references to them.
		if (enabled) {
			final int size = 500;
			int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();
			final int estimatedContentSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(size, size, Bitmap.Config.ARGB_8888);

			while (memToAllocate > 0) {
				_simulateLowMemoryList.add(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
				memToAllocate -= estimatedContentSize;
			}
		} else {
			_simulateLowMemoryList.clear();
		}
	}
}
