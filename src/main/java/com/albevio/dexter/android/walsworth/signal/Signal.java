/*
 * Contract for registering and removing handlers that receive a signal's dispatched value.
 */
package com.albevio.dexter.android.walsworth.signal;

public interface Signal<T> {
	
	public interface Handler<T> {
		public void onDispatch(T arg);
	}
	
	public void add(Handler<T> handler);
	
	public void addOnce(Handler<T> handler);
	
	public void remove(Handler<T> handler);
	
	public void removeAll();
	
}
