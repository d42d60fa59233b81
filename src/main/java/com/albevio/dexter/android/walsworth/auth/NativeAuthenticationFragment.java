/*
 * Presents a sign-in dialog with an id field, a password field, a sign-in button and optional
 * forgot-password and create-account links, styled from the SETTINGS and SIGN_IN chrome
 * descriptors. The sign-in button and the keyboard Done key both hand off to an
 * AuthenticationHandler created in onCreateDialog, and the public methods here (getAuthId,
 * getPassword, isReadyToStartAuthentication, the error methods and the progress-dialog methods)
 * let it read input and drive the view. Errors share one text view: the first shown wins, and
 * transient errors attach ErrorClearingTextWatcher objects to the fields, tracked by view id.
 * Pending watcher messages and the progress-dialog flag survive recreation through the saved-state
 * Bundle. _view is set in onCreateDialog, so every method that looks up a child view needs
 * onCreateDialog to have run first.
 */
package com.albevio.dexter.android.walsworth.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.parser.OverlayType;
import com.albevio.dexter.android.walsworth.chrome.ChromeAlertDialog;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.controller.HudViewController;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.SignInOperation;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class NativeAuthenticationFragment extends DialogFragment
{
    // Dependency Injection.
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    SettingsService _settingsService;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    // Activity / data binding.
    private View _view = null;
    /**
     * Maps an edit text resource id to the watcher currently attached to it; it holds at most one
     * entry per field, and the initial capacity of 2 matches the id and password fields.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    /**
     * True while the AuthProgressDialog is up; it is written to saved state so that a recreated
     * fragment can reconnect to that dialog in onResume.
     */
    private boolean _progressDialogShowing = false;

    // Controller responsible for managing the View.
    private AuthenticationHandler _handler = null;

    // Destinations for the URLs in the dialog.
    private Uri _createAccountUrl = null;
    /**
     * Both link URLs stay null when connectWebLink hides the link, and their click listeners are
     * attached only when a URI is returned, so a click always sees a non-null URL.
     */
    private Uri _forgotPasswordUrl = null;

    // Click listeners for our hyperlinks.
    private OnClickListener _forgotPasswordListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }

    };
    private OnClickListener _createAccountListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }

    };
    private OnClickListener _signInButtonClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Delegates to the handler created in onCreateDialog; this listener is attached there
            // after the handler is assigned.
            _handler.handleAuthentication();
        }
    };
    private OnEditorActionListener _doneButtonHandler = new OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Accepts both the IME Done action and a hardware Enter key; event is null for plain
            // IME actions, and requiring ACTION_DOWN keeps one Enter press from starting
            // authentication twice (once on down, once on up).
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN))
            {
                _handler.handleAuthentication();
            }

            // We didn't actually handle this, so allow the system to continue dispatch.
            return false;
        }
    };


    /**
     * Injection happens in the constructor, so the fragment also gets its dependencies when
     * Android recreates it through the no-argument constructor, not only when
     * showAuthenticationDialog builds it.
     */
    public NativeAuthenticationFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Does nothing for a null activity or when a fragment tagged AuthDialog already exists;
     * executePendingTransactions commits the show at once, so a second call right after finds the
     * tag and adds no duplicate.
     */
    public static void showAuthenticationDialog(Activity activity)
    {
        FragmentManager manager = activity == null ? null : activity.getFragmentManager();

        if (manager != null)
        {
            if (manager.findFragmentByTag("AuthDialog") == null)
            {
                new NativeAuthenticationFragment().show(manager, "AuthDialog");
                manager.executePendingTransactions();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The SETTINGS descriptor styles the dialog builder and the window background; it may be
        // null, which is checked before the background is set.
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        ChromeAlertDialog builder = new ChromeAlertDialog(getActivity(), ccsd, _fontUtils);
        builder.setTitle(R.string.authenticationDialogTitle);

        // A new handler is created on every dialog creation, before onResume and onPause use it
        // through attach and detach.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent; the view becomes the dialog content through builder.setView
        // below, and customizeDialog must come after this because it looks up children of _view.
        _view = inflater.inflate(R.layout.view_authentication, null);
        customizeDialog();

        Button button = (Button)_view.findViewById(R.id.auth_button_positive);
        button.setOnClickListener(_signInButtonClickListener);

        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);

        // connectWebLink hides a link and returns null when the service gives no URL or one
        // without a scheme.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(),
                _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(),
                _createAccountListener);

        // Only when recreating: watchers are re-added for any error text saved per field, and the
        // progress flag is restored so onResume can reattach to the still-open progress dialog.
        if (savedInstanceState != null)
        {
            restoreTextWatchers(savedInstanceState);
            if (savedInstanceState.getBoolean("progressDialogShowing"))
            {
                _progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        // Builds actual dialog.
        Dialog dialog = builder.create();

        // Change the color.
        if (ccsd != null && ccsd.backgroundColor != null)
        {
            // The window background is replaced only when the SETTINGS descriptor has a background
            // color; otherwise the default dialog background stays.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ccsd.backgroundColor));
        }

        // ADJUST_PAN pans the window when the soft keyboard opens instead of resizing it.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Set flag and close when touched outside area.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Applies nothing unless both the SIGN_IN and SETTINGS descriptors exist, and each attribute
     * only when it is non-null, so the layout's own values remain for anything unset. SETTINGS
     * styles the prompt, error text, sign-in button and links; SIGN_IN styles the two edit fields.
     * Sizes go through TextView.setTextSize(float), which reads them as scaled pixels.
     */
    private void customizeDialog()
    {
        ChromeStyleDescriptor signInStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SIGN_IN);
        ChromeStyleDescriptor settingsStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        if(signInStyleDescriptor != null && settingsStyleDescriptor != null)
        {
            TextView authTextPrompt = (TextView) _view.findViewById(R.id.auth_text_prompt);
            EditText editId = (EditText) _view.findViewById(R.id.auth_edit_id);
            EditText editPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
            Button signIn = (Button) _view.findViewById(R.id.auth_button_positive);
            Button forgotPassword = (Button) _view.findViewById(R.id.auth_forgot_password);
            Button createAccount = (Button) _view.findViewById(R.id.auth_create_account);
            TextView errorText = (TextView) _view.findViewById(R.id.auth_error_text);

            if(settingsStyleDescriptor.backgroundColor != null)
            {
                _view.setBackgroundColor(settingsStyleDescriptor.backgroundColor);
            }

            if(settingsStyleDescriptor.fontColor != null)
            {
                authTextPrompt.setTextColor(settingsStyleDescriptor.fontColor);
                errorText.setTextColor(settingsStyleDescriptor.fontColor);
            }

            if(settingsStyleDescriptor.fontColorHighlighted != null)
            {
                signIn.setTextColor(settingsStyleDescriptor.fontColorHighlighted);
            }

            if(settingsStyleDescriptor.fontFaceHighlighted != null)
            {
                signIn.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFaceHighlighted));
            }

            if(settingsStyleDescriptor.hyperlinkFontColor != null)
            {
                forgotPassword.setTextColor(settingsStyleDescriptor.hyperlinkFontColor);
                createAccount.setTextColor(settingsStyleDescriptor.hyperlinkFontColor);
            }

            if(settingsStyleDescriptor.fontFace != null)
            {
                authTextPrompt.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFace));
                errorText.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFace));
            }

            if(settingsStyleDescriptor.hyperlinkFontFace != null)
            {
                forgotPassword.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.hyperlinkFontFace));
                createAccount.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.hyperlinkFontFace));
            }

            if(settingsStyleDescriptor.primaryColor != null)
            {
                signIn.setBackgroundColor(settingsStyleDescriptor.primaryColor);
            }

            if(settingsStyleDescriptor.primaryOpacity != null)
            {
                signIn.setAlpha(settingsStyleDescriptor.primaryOpacity);
            }

            if(settingsStyleDescriptor.fontSize != null)
            {
                signIn.setTextSize(settingsStyleDescriptor.fontSize);
                forgotPassword.setTextSize(settingsStyleDescriptor.fontSize);
                createAccount.setTextSize(settingsStyleDescriptor.fontSize);
                authTextPrompt.setTextSize(settingsStyleDescriptor.fontSize);
                errorText.setTextSize(settingsStyleDescriptor.fontSize);
            }


            // When the sign-in and settings backgrounds are equal and a sign-in primary color
            // exists, the fields keep their own background drawable, tinted with the primary color
            // (SRC_IN keeps its shape and swaps its color). Otherwise the fields are filled solid
            // with the sign-in background color. Example: both backgrounds white with primary blue
            // gives blue-tinted field backgrounds; a grey sign-in background on a white dialog
            // gives grey fields.
            if(signInStyleDescriptor.backgroundColor != null)
            {
                if (settingsStyleDescriptor.backgroundColor != null
                        && settingsStyleDescriptor.backgroundColor.equals(signInStyleDescriptor.backgroundColor)
                        && signInStyleDescriptor.primaryColor != null)
                {
                    PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(signInStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
                    editId.getBackground().setColorFilter(primaryColorDuff);
                    editPassword.getBackground().setColorFilter(primaryColorDuff);
                }
                else
                {
                    editId.setBackgroundColor(signInStyleDescriptor.backgroundColor);
                    editPassword.setBackgroundColor(signInStyleDescriptor.backgroundColor);
                }
            }
            else
            {
                // With no sign-in background color, the fields are only tinted, and only when a
                // primary color is set.
                if (signInStyleDescriptor.primaryColor != null)
                {
                    PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(signInStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
                    editId.getBackground().setColorFilter(primaryColorDuff);
                    editPassword.getBackground().setColorFilter(primaryColorDuff);
                }
            }

            if(signInStyleDescriptor.fontColor != null)
            {
                editId.setTextColor(signInStyleDescriptor.fontColor);
                editPassword.setTextColor(signInStyleDescriptor.fontColor);
            }

            // The highlighted font color is used for the hint text of both fields.
            if(signInStyleDescriptor.fontColorHighlighted != null)
            {
                editId.setHintTextColor(signInStyleDescriptor.fontColorHighlighted);
                editPassword.setHintTextColor(signInStyleDescriptor.fontColorHighlighted);
            }

            if(signInStyleDescriptor.fontFace != null)
            {
                editId.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
                editPassword.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
            }

            if(signInStyleDescriptor.fontFace != null)
            {
                editId.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
                editPassword.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
            }
            if(signInStyleDescriptor.fontSize != null)
            {
                editId.setTextSize(signInStyleDescriptor.fontSize);
                editPassword.setTextSize(signInStyleDescriptor.fontSize);

            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so the no-network error appears or clears to match the current
        // connection.
        validateNetwork();

        EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
        // Validation runs only when a field loses focus, so an error is not shown while the user
        // is still typing.
        authIdInput.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Only do validation when this view loses focus.
                if (!hasFocus)
                {
                    validateAuthIdInput();
                }
            }
        });

        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Only do validation when this view loses focus.
                if (!hasFocus)
                {
                    validatePasswordInput();
                }
            }
        });

        // The flag is true only after a recreation that restored it or a showProgressDialog
        // without a later cleanup; the existing progress dialog still points to the old fragment,
        // so it is given this instance.
        if (_progressDialogShowing)
        {
            AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager()
                    .findFragmentByTag("AuthProgressDialog");

            dialog.setAuthFragment(this);

            // Check if we're still authenticating. If not, check the result and respond to it.
            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();

            // The else branch is taken when there is no operation, when it is not a
            // SignInOperation, or when it has FAILED; a SignInOperation in any other state
            // reattaches the handler to follow it.
            if (op instanceof SignInOperation && op.getState() != OperationState.FAILED)
            {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
            else
            {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                // The progress dialog is dismissed before the handler responds, and the null
                // argument asks it to respond without a specific operation result.
                dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Each watcher's pending error text is stored under its view id written as a decimal
        // string, for example id 42 under key "42", the same format restoreTextWatcher reads.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
        {
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        if (_progressDialogShowing)
        {
            // Written only when true; on restore, getBoolean returns false for a missing key,
            // which matches the unset flag.
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The handler is detached on every pause; onResume reattaches it only when a sign-in is
        // still in progress.
        _handler.detach();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Reset the HUD of the hosting collection view.
        Activity activity = getActivity();
        // Resets the HUD only when the host is a CollectionActivity with a HUD controller; other
        // hosts are left alone.
        if(activity instanceof CollectionActivity)
        {
            HudViewController hvc = ((CollectionActivity)activity).getHudViewController();

            if(hvc != null)
            {
                hvc.resetState();
            }
        }
    }

    public String getAuthId()
    {
        // Reads the live field text; this needs _view, so it is usable only after onCreateDialog.
        EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
        return authIdInput.getText().toString();
    }

    public String getPassword()
    {
        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        return passwordInput.getText().toString();
    }

    /**
     * Shows the message only when the error view is empty and returns whether it did, so the first
     * error wins. Example: with the no-network error showing, a bad-username error returns false
     * and is not shown.
     */
    public boolean showError(String error)
    {
        boolean errorDisplayed = false;
        TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);
        if (errorView.getText() == null || errorView.getText().length() < 1)
        {
            errorView.setText(error);
            errorDisplayed = true;
        }
        return errorDisplayed;
    }

    /**
     * Clears only when the shown text equals the given message, so one source clearing its own
     * error leaves another source's error in place; returns whether it cleared.
     */
    public boolean clearError(String errorText)
    {
        boolean errorCleared = false;
        TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);
        if (errorView.getText() != null && errorView.getText().equals(errorText))
        {
            errorView.setText("");
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * Clears whatever error is shown and schedules the removal of every tracked watcher; returns
     * false and does nothing when nothing is shown.
     */
    public boolean clearError()
    {
        boolean errorCleared = false;
        TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);
        if (errorView.getText() != null && errorView.getText().length() > 0)
        {
            errorView.setText("");

            for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
            {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
                removeTextWatcher(resourceId, tw);
            }
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * Watchers go on both fields only if the error was actually displayed, so a message lost to an
     * earlier error never gets a watcher.
     */
    public void showTransientError(String error)
    {
        if (showError(error))
        {
            addClearingTextWatcher(R.id.auth_edit_id, error);
            addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    public void showTransientError(String error, int editTextId)
    {
        if (showError(error))
        {
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Acts only while the view still shows errorText: the map entry is dropped first, then the
     * watcher's removal is queued on the view.
     */
    public void clearTransientError(final int editTextId, final ErrorClearingTextWatcher textWatcher,
            final String errorText)
    {
        if (clearError(errorText))
        {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    private boolean validateAuthIdInput()
    {
        EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
        // Guava's Strings.isNullOrEmpty treats an empty field as invalid; a field holding only
        // spaces passes.
        boolean isValid = !Strings.isNullOrEmpty(authIdInput.getText().toString());

        if (!isValid)
        {
            // The error is tied only to the id field, so its watcher clears it when the id is
            // edited.
            showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
        }

        return isValid;
    }

    private boolean validatePasswordInput()
    {
        String password = getPassword();
        // Any non-empty password passes; there is no length or content rule.
        boolean isValid = password != null && password.length() > 0;

        if (!isValid)
        {
            showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
        }

        return isValid;
    }

    private boolean validateNetwork()
    {
        String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();

        if (!hasNetwork)
        {
            // showError leaves another error in place if one is already shown, and clearError
            // removes only the no-network message, so reconnecting does not erase a username or
            // password error.
            showError(noNetworkError);
        }
        else
        {
            clearError(noNetworkError);
        }

        return hasNetwork;
    }

    public boolean isReadyToStartAuthentication()
    {
        // The checks short-circuit in the order network, id, password, so at most the first
        // failing check shows its error. Example: offline with an empty id shows only the
        // no-network error, and the id is never validated.
        return validateNetwork() && validateAuthIdInput() && validatePasswordInput();
    }

    public void showProgressDialog()
    {
        // The new dialog is linked to this fragment before show, and the flag is set so that saved
        // state records an open progress dialog.
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        _progressDialogShowing = true;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    /**
     * dismissAllowingStateLoss also works after state has been saved; cleanupAfterDialog runs
     * whether or not a manager or dialog was found, so the handler is detached and the flag
     * cleared in every case.
     */
    public void dismissProgressDialog()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            AuthProgressDialog dialog = (AuthProgressDialog)fragmentManager
                    .findFragmentByTag("AuthProgressDialog");

            if (dialog != null)
            {
                dialog.dismissAllowingStateLoss();
            }
            else
            {
                DpsLog.v(DpsLogCategory.AUTH_VIEW,
                        "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }
        cleanupAfterDialog();
    }

    public void cleanupAfterDialog()
    {
        _handler.detach();
        _progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState)
    {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId)
    {
        // The key must match the format written in onSaveInstanceState; a field with no saved
        // message gets no watcher.
        String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));
        if (errorMsg != null)
        {
            addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    private void addClearingTextWatcher(int id, String error)
    {
        EditText view = (EditText)_view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    /**
     * The new watcher is attached before the old one is removed, and that removal only happens
     * later through a posted task, so for a moment both watchers are on the view. The map always
     * keeps only the newest watcher for the id.
     */
    private void addClearingTextWatcherToView(EditText view, String error)
    {
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);
        view.addTextChangedListener(tw);

        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
        if (oldTw != null)
        {
            removeTextWatcher(view.getId(), oldTw);

            DpsLog.d(DpsLogCategory.AUTH_VIEW,
                    "Now actually removing TW for view ID [%d] with message [%s].", view.getId(),
                    error);
        }

        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    /**
     * The listener is removed only when the posted Runnable runs on the view's message queue, not
     * before this method returns, so the removal waits until the current event, for example a
     * watcher callback that called clearTransientError, has finished.
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher)
    {
        final EditText foundView = (EditText)_view.findViewById(editTextId);

        // Remove the watcher later on the view's message queue.
        foundView.post(new Runnable()
        {
            @Override
            public void run()
            {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                        "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId, textWatcher.getErrorText());
            }
        });
    }

    private Uri connectWebLink(int linkId, String destinationUrl, OnClickListener listener)
    {
        // Bind the link click.
        TextView uiLink = (TextView)_view.findViewById(linkId);

        if (destinationUrl != null)
        {
            Uri uri = Uri.parse(destinationUrl);

            if (uri != null && uri.getScheme() != null)
            {
                uiLink.setOnClickListener(listener);
                return uri;
            }
            else
            {
                // If we can't actually parse a link, don't show it.
                uiLink.setVisibility(View.GONE);
            }
        }
        else
        {
            uiLink.setVisibility(View.GONE);
        }
        return null;
    }
}
