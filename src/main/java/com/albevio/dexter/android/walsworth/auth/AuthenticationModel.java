/*
 * Singleton that owns sign-in and sign-out state and republishes authentication changes. It acts
 * as an OperationOwner by delegating to an OperationOwnerDelegate, whose callback turns each
 * switch of the current state changing operation into a currentStateChangingOperation event on
 * _changedSignal. It listens to the AuthenticationProvider's change signal and maps
 * isAuthenticated to isSignedIn and isAuthenticationEnabled to hasAuthentication. On either change
 * of isAuthenticated it flags restricted collections for update, and on sign-out it also unpins
 * collections and restarts the collection view. signIn and signOut start only when no state
 * changing operation is current.
 */
package com.albevio.dexter.android.walsworth.auth;

import android.content.Intent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAt;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.operation.SignInOperation;
import com.albevio.dexter.android.walsworth.operation.SignOutOperation;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationModel implements OperationOwner {
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    PinManager _pinManager;
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    SettingsService _settingsService;

    /**
     * Created with a null argument. Its callback relies on _changedSignal, which the constructor
     * assigns before any operation can be registered through this model.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {
        @Override
        protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
            _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                    "currentStateChangingOperation", oldOperation, newOperation));
        }
    };

    /**
     * Carries lists of PropertyChange so listeners such as AuthenticationHandler can filter by
     * property name.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    private final AuthenticationProvider _authenticationProvider;

    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // Field initializers, including _authenticationChangedHandler declared further down, run
        // before this body, so the handler added below is already set.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Gets the current state changing operation.
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * Registers a potentially state changing operation with the OperationOwner.
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /**
     * Called to notify this OperationOwner that the specified operation has completed.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /**
     * Validates a ModificationKey supplied by a caller and returns true if it is
     * valid, or false if it is not.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Begins an authentication attempt with the specified username and password.
     */
    public SignInOperation signIn(String username, String password) {
        // Only one state changing operation runs at a time: if one is current, no new sign-in is
        // created and null is returned.
        if (getCurrentStateChangingOperation() == null) {
            SignInOperation operation = _operationFactory.createSignIn(this, username, password);

            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Begins a log out.
     */
    public SignOutOperation signOut() {
        // Same guard and start sequence as signIn, for sign-out.
        if (getCurrentStateChangingOperation() == null) {
            SignOutOperation operation = _operationFactory.createSignOut(this);

            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isAuthenticationUsingWebView() {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    public boolean hasAuthentication() {
        return _authenticationProvider.isAuthenticationEnabled();
    }

    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            // The new value is cast to Boolean, so the provider must send a non-null Boolean for
            // this property.
            if (change.getPropertyName().equals("isAuthenticated")) {
                // In preview mode restricted content is left unflagged, but the isSignedIn event
                // and the sign-out handling below still happen.
                if (!_settingsService.isPreview()) {
                    // Signing in marks restricted collections to try visibility and content
                    // updates; signing out forces an update instead.
                    if ((Boolean) change.getNewValue()) {
                        markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
                    } else {
                        markRestrictedContentToForceAutoUpdate();
                    }
                }

                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "isSignedIn",
                        change.getOldValue(), change.getNewValue()));

                // Sign-out path: collections the user is no longer entitled to are unpinned, then
                // the app restarts at the top-level content.
                if (!((Boolean)change.getNewValue())) {
                    _pinManager.unpinNonEntitledCollections();

					// Relaunch the collection view at the top-level content
                    final Publication editionInfo = MainApplication.getPublication().getCurrent();
					final CollectionElement collectionElement = editionInfo.getTopLevelContent();
                    final LoadAt loadAtOptions = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, collectionElement.getId());
					final Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
					intent.putExtra("load_at", loadAtOptions);
					// NEW_TASK is required to start an activity from the application context, and
					// CLEAR_TASK finishes the activities already in that task first.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					MainApplication.getAppContext().startActivity(intent);
                }
            } else if (change.getPropertyName().equals("isAuthenticationEnabled")) {
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "hasAuthentication",
                        change.getOldValue(), change.getNewValue()));
            }
        }
    };

    public void markRestrictedContentToForceAutoUpdate() {
        // Each reference is flagged and persisted in the background; an empty list does nothing.
        List<UnversionedReference> references = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

        for (UnversionedReference<FilteredCollection> reference : references) {
            reference.setForceAutoUpdate(true);
            reference.backgroundPersist();
        }
    }

    /**
     * Same walk as markRestrictedContentToForceAutoUpdate, but sets the two try flags instead of
     * the force flag.
     */
    public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
        List<UnversionedReference> references = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

        for (UnversionedReference<FilteredCollection> reference : references) {
            reference.setTryAutoVisibilityUpdate(true);
            reference.setTryAutoUpdate(true);
            reference.backgroundPersist();
        }
    }
}
