/*
 * Thread-safe priority queue that meets the TaskQueue contract and hands out tasks in the order
 * the given comparator sets, not insertion order.
 */
package com.albevio.dexter.android.walsworth.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {

	private static final long serialVersionUID = 6380105380615106434L;

	public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator) {
		super(priorityQueueInitialCapacity, priorityComparator);
	}
}
