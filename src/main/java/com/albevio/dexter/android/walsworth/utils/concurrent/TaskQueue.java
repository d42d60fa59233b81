/*
 * Minimal queue contract: add stores a task and poll takes the next one.
 */
package com.albevio.dexter.android.walsworth.utils.concurrent;

public interface TaskQueue<T extends Runnable> {
	boolean add(T task);
	T poll();
}
