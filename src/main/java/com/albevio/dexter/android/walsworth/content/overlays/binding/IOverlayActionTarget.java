package com.albevio.dexter.android.walsworth.content.overlays.binding;

import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;

/**
 * Target that overlay binding actions are executed on.
 */
public interface IOverlayActionTarget
{
	interface ExecutionDelegate
	{
		/**
		 * Performs any work necessary to cancel the action.
		 */
		void cancel();
		/**
		 * Performs any work necessary upon completion of the action.
		 */
		void done();
	}
	/**
	 * The target reports back through the delegate: done() when the action finishes, cancel() when
	 * it is cancelled.
	 */
	void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
}
