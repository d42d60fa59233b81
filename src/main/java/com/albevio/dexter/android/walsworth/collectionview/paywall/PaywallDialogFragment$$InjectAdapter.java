/*
 * Dagger binding that creates PaywallDialogFragment instances and fills their four injected
 * fields. attach resolves one binding per dependency from the linker by its type-name key.
 * getDependencies reports those bindings so the graph can validate and link them. get or
 * injectMembers then copies each binding's current value into the fragment. attach must run before
 * get or injectMembers, because the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A  binding to help with dependency injection using Dagger.
 * 
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment> implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
  
  private Binding<ViewFactory> _viewFactory;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DatabaseUtils> _databaseUtils;
  
  public PaywallDialogFragment$$InjectAdapter() {
    // Passes the provide key, the members key, false so instances are not cached as a singleton,
    // and the class that requires the binding.
    super("com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallDialogFragment", "members/com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are reported; getBindings stays empty because the fragment is built
    // with its no-argument constructor.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public PaywallDialogFragment get() {
    // Each call makes a new fragment and injects it before returning it.
    PaywallDialogFragment result = new PaywallDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PaywallDialogFragment object) {
    // Assigns the package-private fields directly, which is why this adapter lives in the
    // fragment's package.
    object._viewFactory = _viewFactory.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
