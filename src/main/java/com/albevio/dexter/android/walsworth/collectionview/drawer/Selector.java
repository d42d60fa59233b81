/*
 * Holds at most one selected value and dispatches it through a signal whenever setSelection
 * changes it.
 */
package com.albevio.dexter.android.walsworth.collectionview.drawer;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

public class Selector<T> {
	private T _selection;	// The selection or null for nothing selected.
	private final SignalFactory.SignalImpl<T> _changeSignal;
	
	public Selector(SignalFactory signalFactory) {
		_selection = null;
		_changeSignal = signalFactory.createSignal();
	}
	
	public boolean isSelected(T item) {
		return item != null ? item.equals(_selection) : false;
	}
	
	public void setSelection(T selection) {
		// Compares references, so an equal but distinct object still counts as a change and
		// dispatches.
		if(selection != _selection) {
			_selection = selection;
			_changeSignal.dispatch(_selection);
		}
	}
	
	public T getSelection() {
		return _selection;
	}
}
