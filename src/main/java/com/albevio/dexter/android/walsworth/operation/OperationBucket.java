package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one child operation per item that needs it and waits until every child has been removed. It
 * passes pause, resume and cancel on to the children and sums their progress.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

	public interface OperationBucketItem {
		/**
		 * Implementors should override this method to determine whether or
		 * not an operation needs to be submitted.
		 * @return true if the OperationBucket should submit an Operation for
		 * this item, false otherwise
		 */
		public boolean needsToPerformOperation();
		
		/**
		 * Implementors should submit an operation, if one needs to be 
		 * submitted, and return the operation or return null if an operation
		 * doesn't need to be submitted. Implementors should not attach a
		 * handler to the operation's removed signal- that's taken care of by
		 * the OperationBucket class.
		 * @param listener- will be associated with the item's operation
		 * @return the operation to submit or null, if no operation is to be
		 * submitted
		 * @throws Exception
		 */
		public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
	}
	
	/**
	 * All access to _pendingOperations must be synchronized on this OperationBucket
	 */
	private final ArrayList<Operation> _pendingOperations;
	/**
	 * This is volatile because it is replaced while holding this monitor but awaited outside it.
	 */
	private volatile CountDownLatch _pendingOperationLatch;
	/**
	 * An entry is dropped once its key is no longer strongly referenced. Access is guarded by the
	 * map itself.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners;
	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler;
	private final Signal.Handler<Operation<OperationProgress>> _removedHandler;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	protected abstract OperationBucketItem[] getItems();

	protected abstract FileListDownloadProgress getInitialDownloadProgress();

	protected abstract void onOperationFailure();

	protected abstract void onOperationSuccess();

   	public OperationBucket() {
        super(false);

        _pendingOperations = new ArrayList<Operation>();
		_pendingOperationLatch = null;
		_listeners = new WeakHashMap<Object, OperationChildItemListener>();
		_stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

			@Override
			public void onDispatch(Operation<OperationProgress> operation) {
				OperationState state = operation.getState();
				synchronized (_listeners) {
					for (OperationChildItemListener listener : _listeners.values()) {
						listener.onOperationChildItemStateChange(operation, state);
					}
				}
			}

		};
		_removedHandler = new Signal.Handler<Operation<OperationProgress>>() {

			@Override
			public void onDispatch(Operation<OperationProgress> operation) {
				switch (operation.getState()) {
				case FAILED:
					/*
					 * If one operation fails, cancel all the other pending
					 * operations
					 */
					setState(OperationState.FAILED, operation.getThrowable());
					ArrayList<Operation> pendingOperationsClone;
					synchronized (OperationBucket.this) {
						boolean wasPending = _pendingOperations.remove(operation);
						operation.getRemovedSignal().remove(_removedHandler);
						// Counting down only for a child still in the list keeps each child
						// counting the latch down once.
						if (wasPending)
							_pendingOperationLatch.countDown();
						// The list is copied so the children are cancelled without holding the
						// bucket's monitor.
						pendingOperationsClone = (ArrayList<Operation>) _pendingOperations.clone();
					}
					
					for (Operation pendingOperation : pendingOperationsClone) {
						pendingOperation.cancel();
					}
					break;
				case CANCELLED:
				case COMPLETED:
					synchronized (OperationBucket.this) {
						if (_pendingOperations.remove(operation))
							_pendingOperationLatch.countDown();
						operation.getRemovedSignal().remove(_removedHandler);
					}
					break;
				}
			}

		};
		_progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {

			@Override
			public void onTaskProgressChanged(Operation<OperationProgress> aChild, File downloadDirectory, long bytesDownloaded) {
				// The first report creates the aggregate. updateProgress stores it, so later
				// reports reuse it.
				OperationBucketProgress progress = (OperationBucketProgress) _progress;
				if (progress == null)
					progress = new OperationBucketProgress();
				progress.updateOperationProgress(aChild);
				updateProgress(progress);
			}

		};

		/*
		 * Operations that use an OperationBucket should be pausable and
		 * cancelable
		 */
		_isPausable = true;
		_isCancelable = true;
    }

	@Override
	public void doWork() throws Throwable {
        try {
        	// Checking before getItems means nothing is submitted if we are already cancelled or
        	// paused.
        	checkForInterruption();

			OperationBucketItem[] bucketItems = getItems();

			updateProgress(getInitialDownloadProgress());

			ArrayList<Operation> operations = new ArrayList<Operation>();
			for (OperationBucketItem item : bucketItems) {
				if (item.needsToPerformOperation()) {
					Operation operation = item.submitOperation(_progressListener);
					if (operation != null) {
						operations.add(operation);
					}
				}
			}

			// With no children, the run completes without calling onOperationSuccess.
			if (operations.isEmpty())
				return;

			// Held while checking and filling the list, so cancel(), which copies the list under
			// this monitor, sees either no children or all of them.
			synchronized (this) {
				try {
					checkForInterruption();
				} 
				catch (CancellationException e) {
					// Honor the cancellation request
					for(Operation operation : operations) {
						operation.cancel();
					}
					
					throw e;
				}
				
				// If we reach here then the operation isn't cancelled and the
				// latch hasn't triggered
				_pendingOperationLatch = new CountDownLatch(operations.size());
				_pendingOperations.clear();
				for (Operation operation : operations) {
					operation.getStateChangeSignal().add(_stateChangeHandler);
					// Tell the listeners the child's current state, since it may have changed
					// before the handler was added.
					_stateChangeHandler.onDispatch(operation);
					operation.getRemovedSignal().add(_removedHandler);
					_pendingOperations.add(operation);
					// A child that finished before its handler was attached is counted down here.
					// For an unfinished child this call does nothing.
					_removedHandler.onDispatch(operation);
				}
				
				// Make sure we haven't canceled and removed all our operations
				if( _pendingOperations.isEmpty() ) {
					// Every child had already finished.
					_pendingOperationLatch = new CountDownLatch(0);	// Just in case, make sure the latch is ready to trigger
				}
			}
			try {
				_pendingOperationLatch.await();
			} 
			catch (InterruptedException e) {
				// An interrupt ends the wait quietly, and the state check below decides which hook
				// runs.
				return;
			}
        }
        catch(Throwable t) {
        	onOperationFailure();
        	// Rethrown so run() marks the bucket FAILED.
        	throw t;
        }
		
		// Make sure the operation didn't fail
		switch( getState() ) {
		case COMPLETED:
		case ACTIVE:
			onOperationSuccess();
			break;
		case FAILED:
			onOperationFailure();
			break;
		}
	}

	public void addOperationChildItemListener(Object key, OperationChildItemListener listener) {
		synchronized (_listeners) {
			_listeners.put(key, listener);
		}
		/*
		 * Tell the new listener the current state of each pending operation.
		 */
		List<Operation> pendingOperationsClone;
		synchronized (this) {
			// Taking a snapshot lets the new listener be called without holding this monitor.
			pendingOperationsClone = (List<Operation>) _pendingOperations.clone();
		}
		
		for (Operation pendingOperation : pendingOperationsClone) {
			listener.onOperationChildItemStateChange(pendingOperation, pendingOperation.getState());		// Initialize the state
		}
	}

	public void removeOperationChildItemListener(Object key) {
		synchronized (_listeners) {
			_listeners.remove(key);
		}
	}

	@Override
	public synchronized boolean resume() {
		boolean success;
		if (super.resume()) {
			for (Operation operation : _pendingOperations) {
				operation.resume();
			}
			success = true;
		}
		else
			success = false;
		return success;
	}

	@Override
	public boolean cancel() {
		boolean success = false;
		ArrayList<Operation> pendingOperationsClone = null;

		try {
			synchronized (this) {
				if (super.cancel()) {
					pendingOperationsClone = (ArrayList<Operation>) _pendingOperations.clone();
					success = true;
				}

				// Returning here still runs the finally block, but the copy is null, so no
				// children are cancelled.
				if (!success)
					return success;
			}
		}
		finally {
			/*
			 * Cancel the pending operations without holding the monitor on "this".
			 */
			if (pendingOperationsClone != null) {
				for (Operation operation : pendingOperationsClone) {
					operation.cancel();
				}
			}
		}

		return success;
	}

	@Override
	public boolean pause() {
		boolean success = false;
		ArrayList<Operation> pendingOperationsClone = null;

		try {
			synchronized (this) {
				if (super.pause()) {
					pendingOperationsClone = (ArrayList<Operation>) _pendingOperations.clone();
					success = true;
				}

				if (!success)
					return success;
			}
		}
		finally {
			/*
			 * Pause the pending operations without holding the monitor on "this".
			 */
			if (pendingOperationsClone != null) {
				for (Operation operation : pendingOperationsClone) {
					operation.pause();
				}
			}
		}

		return success;
	}

}
