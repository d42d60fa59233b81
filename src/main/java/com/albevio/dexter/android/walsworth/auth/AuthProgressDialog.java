package com.albevio.dexter.android.walsworth.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.SignInOperation;

/**
 * Spinner shown over the sign in dialog while a sign in runs. Cancelling it cancels that sign in
 * and lets the sign in dialog take new input.
 */
@SuppressWarnings("deprecation")
public class AuthProgressDialog extends DialogFragment
{
	/**
	 * Null after the framework recreated this dialog until the sign in dialog sets itself again in
	 * its onResume.
	 */
	private NativeAuthenticationFragment _authFragment = null;

	public AuthProgressDialog()
	{
	}

	public void setAuthFragment(NativeAuthenticationFragment authFragment)
	{
		_authFragment = authFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.authenticationDialogTitle);
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);

		if (_authFragment != null)
		{
			Operation<?> operation = _authFragment._authenticationModel.getCurrentStateChangingOperation();

			if (operation instanceof SignInOperation)
			{
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign in cancelled by the user");
				operation.cancel();
			}

			_authFragment.cleanupAfterDialog();
		}
	}
}
