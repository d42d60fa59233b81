/*
 * Mutable record of what PeekabooView draws for one slot: the controller shown, the collection
 * size, download flags and timing, the running operation, window location and lifecycle state. It
 * has public fields only and no behaviour.
 */
package com.albevio.dexter.android.walsworth.placeholder.peekaboo;

import com.albevio.dexter.android.walsworth.collectionview.controller.AbstractEntityViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

public class PeekabooInfo
{

	public AbstractEntityViewController viewController = null;
	public int currentCollectionSize = 0;
	public boolean downloaded = false;
	public Long downloadStartTime = 0L;
	/**
	 * A duration of 0 is drawn as N/A.
	 */
	public Long downloadDuration = 0L;

	public Operation<OperationProgress> operation = null;

	public WindowLocation location = null;

	public IContentLifecycle.LifecycleState state = null;
	
}
