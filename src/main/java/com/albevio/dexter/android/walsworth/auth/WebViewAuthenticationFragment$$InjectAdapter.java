/*
 * Supplies WebViewAuthenticationFragment instances to the Dagger object graph and fills their
 * eight @Inject fields. The linker calls attach first, which resolves one binding per dependency
 * by its type-name key. getDependencies then reports those bindings so the graph can be validated,
 * for example checked for cycles. get and injectMembers read the binding fields, which stay null
 * until attach has run, so they only work after linking. get builds a fragment with its
 * no-argument constructor and then passes it to injectMembers.
 */
package com.albevio.dexter.android.walsworth.auth;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link WebViewAuthenticationFragment} with injected fields.
 * This {@link Binding} is used to {@code WebViewAuthenticationFragment.class members/com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment} key and is linked with a
 * {@link Provider} to provide instances.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment>
  implements Provider<WebViewAuthenticationFragment>, MembersInjector<WebViewAuthenticationFragment> {

  /**
   * Each field holds the binding for the fragment field of the same name; injectMembers reads its
   * value from here.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  /**
   * The first key is the provider key and the second the members-injection key. The false flag
   * marks the binding as not a singleton, so each get call builds a new fragment. The class
   * argument is the requiring type reported by Dagger.
   */
  public WebViewAuthenticationFragment$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment", "members/com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request passes the dependency's fully qualified type name as its key, names the
    // fragment class as the requiring type, and uses this adapter's class loader to find the
    // matching binding.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into injectMembersBindings and none go into getBindings. The fragment
    // is built by a no-argument constructor, so its dependencies are needed only for field
    // injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<WebViewAuthenticationFragment>}.
   */
  @Override
  public WebViewAuthenticationFragment get() {
    // Construction and field injection happen in that order, so the instance returned is already
    // populated.
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<WebViewAuthenticationFragment>}.
   */
  @Override
  public void injectMembers(WebViewAuthenticationFragment object) {
    // Whether each call returns a shared or a fresh instance depends on that dependency's own
    // binding. Fields are assigned in the same order as in attach.
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
