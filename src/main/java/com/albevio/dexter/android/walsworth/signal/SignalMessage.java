/*
 * Pairs a dispatched value with the object that sent it.
 */
package com.albevio.dexter.android.walsworth.signal;

public class SignalMessage<T> {

	private T _data;
	private Object _sender;
	
	public SignalMessage(T data, Object sender) {
		_data = data;
		_sender = sender;
	}
	
	public Object getSender() {
		return _sender;
	}
}
