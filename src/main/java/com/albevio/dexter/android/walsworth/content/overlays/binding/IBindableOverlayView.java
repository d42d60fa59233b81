/*
 * Declares an overlay view that takes part in bindings: it publishes events and property changes
 * through signals, reacts to matched bindings, and registers or unregisters its children with an
 * OverlayBindingActionService.
 */
package com.albevio.dexter.android.walsworth.content.overlays.binding;

import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.signal.Signal;

public interface IBindableOverlayView extends IOverlayView
{
	/**
	 * Payload sent on the event signal; both fields start null until the sender fills them.
	 */
	public final class Event
	{
		public IBindableOverlayView view = null;
		public OnEventOverlayBinding.Type type = null;
	}
	
	/**
	 * Payload for the property change signal, carrying the changed property's name and new value
	 * as strings.
	 */
	public final class PropertyChange
	{
		public IBindableOverlayView view = null;
		public String name = null;
		public String value = null;
	}
	
	Signal<Event> getEventSignal();
	Signal<PropertyChange> getPropertyChangeSignal();
	
	void handleMatch(MatchOverlayBinding binding, boolean invokedDirectly);
	
	/**
	 * Registers this view's children with the given binding service.
	 */
	void registerChildrenForBinding(OverlayBindingActionService service);
	void unregisterChildrenForBinding(OverlayBindingActionService service);
}
