/*
 * TextWatcher tied to one input view of a NativeAuthenticationFragment that, after each edit, asks
 * the fragment to clear the transient error it was created for. It stores the fragment, the view
 * ID and the error text, and passes the view ID, itself and the error text to clearTransientError.
 * The other two callbacks do nothing.
 */
package com.albevio.dexter.android.walsworth.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    /**
     * -1 and null are only defaults; the constructor always overwrites all three fields.
     */
    private int _myViewId = -1;
    private NativeAuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher(final NativeAuthenticationFragment authFragment,
                                     int myViewId, String myError) {
        this._authFragment = authFragment;
        this._myViewId = myViewId;
        this._errorText = myError;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].",
                this._myViewId, this._errorText);
    }

    @Override
    public void afterTextChanged(Editable s) {
        _authFragment.clearTransientError(_myViewId, this, _errorText);

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message " +
                "[%s].", this._myViewId, this._errorText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Do nothing.
    }

    public String getErrorText () {
        return _errorText;
    }
}
