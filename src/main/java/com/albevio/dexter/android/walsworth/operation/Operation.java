package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for background work that moves through OperationState, reports through signals and
 * releases waiters through a latch. The order of use is: construct, inject the fields, call
 * postConstruct, call setOwner, then start. An owner must be set before completion, because
 * triggerCompletion calls _owner.operationComplete.
 */
public abstract class Operation<T> implements Runnable {

	@Inject
	SignalFactory _signalFactory;
	
	/**
	 * This latch is released once per completed run. resume() replaces it when it restarts an
	 * operation whose latch is already at zero.
	 */
	private CountDownLatch _operationLatch = new CountDownLatch(1);
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	ThreadUtils _threadUtils;
	/**
	 * Used internally to indicate that the operation has begun. This value will be reset once the operation is 
	 * complete, but before any listeners are notified. 
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
	private String _id = null;
	private Object _stateLock = new Object();
	/**
	 * Use setState() to change this.
	 */
	private OperationState _state = OperationState.INITIALIZED;
	private Throwable _throwable = null;
	protected T _progress = null;
	protected boolean _isCancelable = false;
	protected boolean _isPausable = false;
	protected boolean _isDeterminate = false;
	protected ModificationKey _key = null;
	private final boolean _isStateChanging;

	protected OperationOwner _owner;

	@Inject
	protected OperationManager _operationManager;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object(); 

	protected abstract void doWork() throws Throwable;

	/**
	 * Must call postConstruct after constructing the operation
	 * @param isStateChanging
	 */
	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}
	
	/**
	 * Creates the signals and registers this operation with the OperationManager.
	 */
	public void postConstruct() {
		// The signals are created here rather than in the constructor because _signalFactory is an
		// injected field, which is only set after construction.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		_operationManager.registerOperation(this);
	}


	/**
	 * Set the owner of this operation
	 * @param owner
	 * @param blockForStateChangeCompletion If this is true, you CANNOT call this from the main thread. Use a background thread instead. 
	 */
	public void setOwner(OperationOwner owner, boolean blockForStateChangeCompletion) {
		// A null owner leaves the current owner unchanged and registers nothing.
		if( owner != null ) {
			_owner = owner;
			
			if( blockForStateChangeCompletion ) {
				if( _threadUtils.isMainThread() ) {
					throw new CalledFromWrongThreadException("Do not call setOwner from the main thread. It is a blocking call.");
				}
				// We make sure that operations that are doing this are done modifying the objects owned by the owner
				Operation<?> op;
				// The check and the registration happen under the owner's monitor, so no other
				// state-changing operation can slip in between them. If another one is running, we
				// wait for it and check again, because a new one may have taken its place.
				// Failures and interrupts of the awaited operation are ignored, and the loop
				// simply re-checks.
				do {
					synchronized (_owner) {
						op = _owner.getCurrentStateChangingOperation();
						if( op == null ) {
							_owner.registerOperation(this);
						}
					}
					if( op != null ) {
						try {
							DpsLog.d(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s", this, op);
							op.waitForCompletion();
						} catch (OperationException ignore) {
						} catch (InterruptedException ignore) {
						}
					}
				}
				while( op != null );
			}
			else {
				_owner.registerOperation(this);
			}
		}
	}

	public void setOwner(OperationOwner owner) {
		setOwner(owner, false);
	}
	
	public void start(Executor executor) throws DoubleStartException {
		// getAndSet means that only one of two racing callers gets past this check.
		if (_started.getAndSet(true)) {
			throw new Operation.DoubleStartException("An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	public void start() throws DoubleStartException {
		start(_executor);
	}

	@Override
	public void run() {
		//Set the thread name so this is easier to debug
		Thread t = Thread.currentThread();
		String originalThreadName = t.getName();
		String threadDesc = getThreadDescription();
		if (threadDesc == null) {
			// For example, "MyOperation@1a2b3c", built from the identity hash in hex.
			t.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
		}
		else {
			t.setName(getClass().getSimpleName() + "@" + threadDesc);
		}
		// This is set here too, so that a run invoked without start() still dispatches the
		// work-done signal.
		_started.set(true);
		try {
			// Notify that we've started
			if (compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE) == false) {
				checkForInterruption();
			}

			//Do the actual work
			doWork();

			//Mark as complete once all work is done
			if( compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED) == false ) {
				// Handle the case where someone tried to cancel the operation at the last moment and we possibly weren't watching
				checkForInterruption();
				// Reached after a pause that was later resumed. The state is ACTIVE again, so this
				// marks the operation complete. A cancel would have thrown above.
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		catch (CancellationException e) {
			// PausedException is a CancellationException, so it also ends the run as CANCELLED.
			setState(OperationState.CANCELLED); 					//Operation was cancelled
		}
		catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// The cancellation path has already run cleanUp inside checkForInterruption, so only
			// the failure path calls it here.
			cleanUp();
		}

		/*
		 * Notify everyone that this work is done. 
		 */
		try {
			// This runs for every outcome. A second completion is logged rather than thrown out of
			// run().
			triggerCompletion();
		} catch (OperationException ignore) {
			DpsLog.e(DpsLogCategory.OPERATIONS, ignore);
		}

		//Set the thread name back
		t.setName(originalThreadName);
	}

	protected void triggerCompletion() throws OperationException {
		// Resetting _started to false lets resume() start the operation again. It also means the
		// work-done signal fires at most once per run, and never for an operation cancelled before
		// it started.
		if (_started.getAndSet(false)) {
			// Dispatch the work done signal before counting down the latch so that
			// anyone waiting on the latch can't progress until all work done
			// listeners associated with the signal have processed this event.
			_workDoneSignal.dispatch(this);
		}
		if( _operationLatch.getCount() ==  0 ) {
			throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
		}
		// The order is owner, manager, removed signal, then latch, so anyone released by
		// waitForCompletion sees all of these done.
		_owner.operationComplete(this);
		_operationManager.operationComplete(this);
		_removedSignal.dispatch(this);
		_operationLatch.countDown();
	}

	/**
	 * @return Optional additional thread description. If this returns null the hash code will appear in the thread name.
	 */
	protected String getThreadDescription() {
		return null;
	}

	/**
	 * This is synchronized on this because waitForResume calls wait(), which needs this monitor.
	 * With throwPausedException true, a paused operation throws PausedException instead of
	 * blocking.
	 */
	protected synchronized void checkForInterruption(boolean throwPausedException) throws InterruptedException {
		if (wasInterrupted()) {
			if (isPaused()) {
				// Honor the pause state
				try {
					if (throwPausedException) {
						throw new PausedException();
					}
					else {
						// Wait to resume
						waitForResume();
					}
				} catch (InterruptedException e) {
					// Being interrupted while cancelled is turned into a cancellation, after
					// cleanUp.
					if (isCancelled()) {
						cleanUp();
						throw new CancellationException();
					}
					else {
						throw e;
					}
				}
			}
			else if (isCancelled()) {
				cleanUp();
				throw new CancellationException();
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	/**
	 * This should be used in tandem with waitForResume()
	 */
	protected boolean wasInterrupted() {
		boolean interrupted = false;
		synchronized (_stateLock) {
			if (_state == OperationState.PAUSED || _state == OperationState.CANCELLED) {
				interrupted = true;
			}
		}
		return interrupted;
	}

	/**
	 * This should be used in tandem with wasInterrupted()
	 */
	protected void waitForResume() throws InterruptedException {
		// The loop re-checks after every wakeup, so spurious wakeups are harmless. resume() and
		// cancel() call notifyAll while holding this monitor.
		while (getState() == OperationState.PAUSED) {		// Handle the state PAUSED
			wait();
			synchronized (_stateLock) {
				if( _state == OperationState.CANCELLED ) {
					// We woke up while cancelled
					throw new InterruptedException("Operation was halted via cancel");
				}
			}
		}
	}

	protected void updateProgress(T progress) {
		synchronized (_progressLock) {
			setProgress(progress);

			// Dispatch the progress signal on the executor
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					// The signals stay null until postConstruct runs.
					if(_progressSignal != null ) {
						_progressSignal.dispatch(Operation.this);
					}
				}
				
			});
		}
	}

	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}

	protected void cleanUp() {
		// A place to free up any resources
	}

	// ---------------------------------------------------------------------------
	//region State Machine
	// ---------------------------------------------------------------------------

	/**
	 * This only succeeds if the current state is in fact compareTo 
	 * @param compareTo the expected current state
	 * @param newState the new state to set if current == compareTo
	 * @return true if the state was set
	 */
	public boolean compareAndSetState(OperationState compareTo, OperationState newState) {
		boolean success;
		synchronized (_stateLock) {
			if( _state.equals(compareTo) ) {
				success = true;
				// setState takes _stateLock again. Java monitors are reentrant, so the compare and
				// the set stay atomic.
				setState(newState);
			}
			else {
				success = false;
			}
		}
		return success;
	}

	public boolean pause() {
		boolean pauseSuccessfulOrPreviouslySuccessful = true;

		synchronized (_stateLock) {
			if(!_state.equals(OperationState.PAUSED)) {
				// An operation can only be paused if it is pausable and is ACTIVE or INITIALIZED.
				// An operation that is already paused counts as a success.
				if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
					setState(OperationState.PAUSED);
				}
				else {
					pauseSuccessfulOrPreviouslySuccessful = false;
				}
			}
		}

		return pauseSuccessfulOrPreviouslySuccessful;
	}

	public boolean resume() {
		boolean resumeSuccessfulOrPreviouslySuccess = false;
		// The lock order is this, then _stateLock. notifyAll needs the monitor of this.
		synchronized (this) {
			synchronized (_stateLock) {
				if (_state.equals(OperationState.ACTIVE)) {
					return true;
				}
				else if (_state.equals(OperationState.PAUSED)) {
					// Currently paused, we can resume the operation
					setState(OperationState.ACTIVE);
					notifyAll();
					resumeSuccessfulOrPreviouslySuccess = true;
				}
				else if (isDone()) {
					// A finished operation can't be resumed
					DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s",_state.toString(),toString());
					return false;
				}
			}
		}

		// Nothing is running the operation, so schedule a new run. The state is already ACTIVE, so
		// run() skips the INITIALIZED to ACTIVE step.
		if( _started.get() == false ) {
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;				// Clear the Throwable from past runs
				// Without a fresh latch, waitForCompletion would return at once for the new run.
				if( _operationLatch.getCount() ==  0 ) {	
					// The latch from a previous run maxed out
					_operationLatch = new CountDownLatch(1);
				}
				// If the operation isn't running, schedule it to run
				start(_executor);
				resumeSuccessfulOrPreviouslySuccess = true;
			} catch (DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.",this);
			}
		}
		return resumeSuccessfulOrPreviouslySuccess;
	}

	/**
	 * 
	 * @return true if the cancel request was successful or previously successful
	 */
	public boolean cancel() {
		boolean cancelRequestSuccessfulOrPreviouslySuccessful = false;

		// A non-cancelable operation always returns false and its state is left alone.
		if (_isCancelable) {		
			// Mark the State as cancelled
			synchronized (_stateLock) {
				if( isDone() ) {
					// If it's already finished
					return false;
				}
				setState(OperationState.CANCELLED);
			}

			// No thread will ever observe the CANCELLED state, so clean up and complete here. The
			// work-done signal is not sent because _started is false.
			if( _started.get() == false ) {
				// If the operation was never running, we can cancel it without any explicit signal
				cleanUp();
				cancelRequestSuccessfulOrPreviouslySuccessful = true;

				if( _operationLatch.getCount() > 0 ) {
					// If the latch isn't already maxed out
					try {
						triggerCompletion();
					} catch (OperationException ignore) {
						DpsLog.e(DpsLogCategory.OPERATIONS, ignore);
					}
				}
			} 
			else {
				// Otherwise, notify the operation that it's been cancelled
				synchronized (this) {
					// This wakes a run blocked in waitForResume, which then sees CANCELLED and
					// throws.
					notifyAll();
				}
				cancelRequestSuccessfulOrPreviouslySuccessful = true;
			}
		}
		else {
			cancelRequestSuccessfulOrPreviouslySuccessful = false;
		}

		return cancelRequestSuccessfulOrPreviouslySuccessful;
	}

	public String getId() {

		String result = null;
		synchronized (_idLock) {
			result = _id;
		}
		return result;

	}

	public void setId(String value) {

		synchronized (_idLock) {
			_id = value;
		}

	}
	public OperationState getState() {
		synchronized (_stateLock) {
			return _state;
		}
	}

	/**
	 * Sets the state and, if it changed, dispatches the state change signal on the executor.
	 * @param newState
	 * @return the previous state
	 */
	protected OperationState setState(OperationState newState) {
		OperationState oldState;
		synchronized (_stateLock) {
			oldState = _state;
			// Setting the same state again sends no signal. The dispatch is asynchronous, so a
			// listener reading getState() may see a later state.
			if( !_state.equals(newState) ) {
				_state = newState;
				_executor.execute(new Runnable() {

					@Override
					public void run() {
						if(_stateChangeSignal != null) {
							_stateChangeSignal.dispatch(Operation.this);
						}
					}
					
				});
			}
		}
		return oldState;
	}

	protected OperationState setState(OperationState newState , Throwable throwable) {
		synchronized (_throwableLock) {
			_throwable = throwable;
		}
		return setState(newState);
	}


	public boolean isActive() {
		return getState() == OperationState.ACTIVE;
	}

	public boolean isCancelled() {
		return getState() == OperationState.CANCELLED;
	}

	public boolean isPaused() {
		return getState() == OperationState.PAUSED;
	}

	public boolean isDone() {
		// This relies on the declaration order of OperationState: COMPLETED and every state
		// declared after it count as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}
	//endregion


	// ---------------------------------------------------------------------------
	//region Getters
	// ---------------------------------------------------------------------------
	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	}

	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}
	//endregion

	// ---------------------------------------------------------------------------
	//region Signals
	// ---------------------------------------------------------------------------
	/**
	 * Be careful when using this method to wait for the Operation to perform.
	 * This will block on the current calling thread. 
	 * Never call this method on the main thread
	 * @throws OperationException
	 * @throws InterruptedException
	 */
	public void waitForCompletion() throws OperationException, InterruptedException {
		// Blocks until triggerCompletion releases the latch.
		_operationLatch.await();
	}

	/**
	 * Listeners added to this signal will be called before callers 
	 * of waitForCompletion() become unblocked. Further, 
	 * listeners added to this signal will be called before listeners 
	 * added to the removedSignal. 
	 * This signal is not dispatched if the operation is
	 * cancelled prior to performing any work.
	 */
	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}
	
	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}

	/**
	 * Dispatched when the operation completes, before callers of
	 * waitForCompletion() become unblocked.
	 */
	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}
	
	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}
	
	//endregion

	public void provideKey(ModificationKey key) {
		_key = key;
	}


	/**
	 * Thrown when an Operation is started more than once.
	 */
	public static class DoubleStartException extends Exception {
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * This is thrown in the background thread when
	 * #checkForInterruption(boolean) is called with true and the operation is paused.
	 */
	public static class PausedException extends CancellationException {

		private static final long serialVersionUID = 1L;
		
	}
}
