/*
 * Carries a new value and its sender, and keeps the previous value beside them.
 */
package com.albevio.dexter.android.walsworth.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		super(newValue, sender);
		_oldValue = oldValue;
	}

}
