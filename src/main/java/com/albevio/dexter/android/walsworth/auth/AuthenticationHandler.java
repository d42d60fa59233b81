/*
 * Runs one sign-in from a NativeAuthenticationFragment. handleAuthentication shows progress,
 * subscribes to AuthenticationModel changes and starts the sign-in. Completion reaches
 * _signInDoneHandler, registered on the operation either directly or by _changeHandler, and that
 * handler posts to the UI thread, where respondToAuthentication updates the fragment and
 * unsubscribes. The injected fields stay null until AuthenticationHandlerFactory injects the
 * instance, so no method may run before that.
 */
package com.albevio.dexter.android.walsworth.auth;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerException;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.SignInOperation;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Provides authentication handling logic for a {@link NativeAuthenticationFragment}.
 */
public class AuthenticationHandler {
	@Inject
	AuthenticationModel _authenticationModel;
	@Inject
	ThreadUtils _threadUtils;

	private final NativeAuthenticationFragment _authFragment;

	/**
	 * Throws IllegalArgumentException on a null fragment, since every method reaches through it.
	 */
	protected AuthenticationHandler(final NativeAuthenticationFragment authFragment) {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
		if (authFragment == null) {
			throw new IllegalArgumentException("AuthenticationHandler must be created "
					+ "with a non-null AuthenticationFragment");
		}
		_authFragment = authFragment;
	}

	/**
	 * Starts a sign in: displays a progressDialog and asks the AuthenticationModel
	 * to sign in with the fragment's credentials.
	 */
	public void handleAuthentication() {
		_authFragment.clearError();

		// If the fragment reports it is not ready, nothing is shown or started and no handler is
		// registered.
		if (_authFragment.isReadyToStartAuthentication()) {
		    _authFragment.showProgressDialog();
			// Subscribed before signIn, so a change to the model's current state changing
			// operation during that call is not missed.
			attach();

			SignInOperation op = _authenticationModel.signIn(
					_authFragment.getAuthId(), _authFragment.getPassword());
			// signIn returns null when another state changing operation is current or the start
			// fails, so only a real operation gets the done handler.
			if (op != null) {
				op.getWorkDoneSignal().add(_signInDoneHandler);
			}
		}
	}

	public void attach() {
		_authenticationModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
	}

	public void detach() {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
		_authenticationModel.getChangedSignal().remove(_changeHandler);

		// Only a SignInOperation can carry _signInDoneHandler, so other operation kinds, or none,
		// are left alone.
		Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();

		if (oldOp instanceof SignInOperation) {
			((SignInOperation) oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}

	public void respondToAuthentication(Throwable throwable) {
		_authFragment.dismissProgressDialog();
		if (_authenticationModel.isSignedIn()) {
			_authFragment.dismissAllowingStateLoss();
		} else {
			// A ViewerException flagged temporary picks the retry-later message; any other
			// throwable, including null, picks the permanent-failure message.
			if ((throwable instanceof ViewerException) && ((ViewerException) throwable).temporary) {
				_authFragment.showTransientError(MainApplication.getResourceString(
						R.string.authenticationFailedTemporary));
			} else {
				_authFragment.showTransientError(MainApplication.getResourceString(
						R.string.authenticationFailedNotTemporary));
			}
		}

		detach(); // Unregister for action Signals here.
	}

	/**
	 * Listens for changes in the AuthenticationModel and, when a sign in operation
	 * becomes the current state changing operation, listens for its completion.
	 */
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {

			for (PropertyChange<AuthenticationModel> change : data) {
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
					// Whenever the current state changing operation becomes a sign-in, its done
					// signal gets the handler for one dispatch only.
					if (currentOp instanceof SignInOperation) {
						((SignInOperation)currentOp).getWorkDoneSignal()
								.addOnce(_signInDoneHandler);
					}
				}
			}
		}
	};

	/**
	 * Handles the results of authentication.
	 */
	private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			// Read here on the dispatching thread and captured, since the runnable runs later on
			// the UI thread.
			final Throwable throwable = operation.getThrowable();

			Runnable authenticationCompleteRunnable = new Runnable() {
				@Override
				public void run() {
					respondToAuthentication(throwable);
				}
			};

			// Respond to the result, success or failure, on the UI thread.
			_threadUtils.runOnUiThread(authenticationCompleteRunnable);
		}
	};
}
