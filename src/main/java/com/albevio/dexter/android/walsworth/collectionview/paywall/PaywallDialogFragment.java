/*
 * Modal paywall dialog for one collection, identified by id in its arguments. showDialog adds it
 * under a fixed tag, onAttach injects its services, and onCreateDialog loads the collection,
 * builds the paywall view and subscribes to authentication and entitlement signals. The dialog
 * closes itself when the user becomes signed in or gains an entitlement to any of the collection's
 * products. onDestroyView unsubscribes both handlers.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {

  @Inject ViewFactory _viewFactory;
  @Inject AuthenticationModel _authenticationModel;
  @Inject EntitlementService _entitlementService;
  @Inject DatabaseUtils _databaseUtils;

  private Collection _collection = null;
  private PaywallView _paywallView = null;

  /**
   * Dismisses only when a change to isSignedIn leaves the user signed in; a sign-out change is
   * ignored. State loss is allowed so the dismissal still works if the signal arrives after the
   * activity saved its state.
   */
  private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
    @Override
    public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
      for (PropertyChange<AuthenticationModel> change : data) {
        if (change.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
          // dismiss dialog when successfully signed in
          dismissAllowingStateLoss();
        }
      }
    }
  };

  private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
    @Override
    public void onDispatch(List<String> data) {
      // Any overlap between the changed ids and the collection's product ids closes the dialog;
      // for example, [a, b] against [b] closes it. Before onCreateDialog loads the collection
      // nothing happens.
      if (_collection != null && !Collections.disjoint(data, _collection.getProductIds())) {
        dismissAllowingStateLoss();
      }
    }
  };

  public static void showDialog(final Activity activity, final Collection collection) {

    FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
    // The tag lookup keeps a second call from stacking another dialog. Executing pending
    // transactions right away makes the fragment findable by that tag before this method returns.
    if (fragmentManager != null && fragmentManager.findFragmentByTag("PaywallDialog") == null) {

      PaywallDialogFragment fragment = new PaywallDialogFragment();

      Bundle args = new Bundle();
      args.putString("collectionId", collection.getId());
      fragment.setArguments(args);

      fragment.show(fragmentManager, "PaywallDialog");
      fragmentManager.executePendingTransactions();
    }
  }

  public static void dismissDialog(final Activity activity) {
    // A null activity or no dialog under the tag makes this a no-op.
    FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
    if (fragmentManager != null) {
      DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("PaywallDialog");
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }

  /**
   * Injection runs here, before onCreateDialog, which relies on every injected field.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // load the locator so we can inject things
    ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Missing arguments or a missing collection id are thrown as errors rather than shown as an
    // empty dialog.
    Bundle args = getArguments();
    if (args == null) {
      throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
    }

    String collectionId = args.getString("collectionId");
    if (collectionId == null) {
      throw new IllegalStateException("Bundle should contain a Collection Id");
    }

    _collection = _databaseUtils.getCollection(collectionId);

    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

    _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

    // Both handlers stay registered for the life of the dialog view and are removed in
    // onDestroyView; otherwise the signals would keep calling into a destroyed fragment.
    _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
    _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

    // Called after registration so the view starts from the current sign-in state.
    _paywallView.updateAuthenticationState();

    dialog.setContentView(_paywallView);
    // Panning lets the soft keyboard push the content up instead of resizing the translucent
    // window.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
    _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
  }

}
