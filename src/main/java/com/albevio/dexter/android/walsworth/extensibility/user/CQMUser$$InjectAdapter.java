package com.albevio.dexter.android.walsworth.extensibility.user;

import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CQMUser>} implementation which creates instances of CQMUser
 * and injects their {@code @Inject}-annotated fields and supertype members.
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
  /**
   * Resolved once in attach and read again on every injectMembers call.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMUser$$InjectAdapter() {
    // Both keys are the fully qualified class name and must stay in step with it for the linker to
    // match this adapter. The binding is not a singleton, so get returns a new instance each time.
    super("com.albevio.dexter.android.walsworth.extensibility.user.CQMUser", "members/com.albevio.dexter.android.walsworth.extensibility.user.CQMUser", false, CQMUser.class);
  }

  /**
   * {@inheritDoc}
   *
   *
   * Requests the bindings for the injected fields and the supertype using
   * {@link dagger.internal.Linker#requestBinding Linker.requestBinding}.
   *
   * @param linker used to create and link bindings
   */
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
    // Requested by its members key, so CQMCordovaPlugin's own injected fields are filled as well.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   *
   * Adds the dependent bindings of the concrete binding to the given
   * set. Requires that previous {@linkplain #attach attachment} has
   * requested necessary dependencies.
   *
   * @param getBindings set to add get-bindings to
   * @param injectMembersBindings set to add injectMembers-bindings to
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a members-injection one, since get builds the object with the
    // no-argument constructor.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   *
   * Uses {@linkplain #attach previously attached linkages}.
   *
   * @return an instance of the class backing this binding with its
   *     dependencies injected.
   */
  @Override
  public CQMUser get() {
    // The CQMUser constructor already injects itself from the application graph, so these fields
    // end up assigned twice.
    CQMUser result = new CQMUser();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   *
   * Uses {@linkplain #attach previously attached linkages}.
   *
   * @param object the object whose injection points to satisfy.
   */
  @Override
  public void injectMembers(CQMUser object) {
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._networkUtils = _networkUtils.get();
    // Own fields are set first, then the supertype's members.
    supertype.injectMembers(object);
  }

}
