/*
 * Dagger members-injection binding that fills the injected fields of an HtmlAssetView. Its methods
 * must run in order: attach resolves each dependency's binding through the Linker and stores it.
 * getDependencies then reports those bindings for graph checks. injectMembers reads a value from
 * each stored binding into the view. If attach has not run first, the stored bindings are null and
 * injectMembers fails.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.albevio.dexter.android.walsworth.content.HtmlAssetView}
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  /**
   * Bindings filled by attach and read by injectMembers; each is null until attach has run.
   */
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsAbstractWebView> _dpsAbstractWebView;

  public HtmlAssetView$$InjectAdapter() {
    // The provide key is null and the singleton flag is false, so this adapter only injects
    // members and cannot construct a view.
    super(null, "members/com.albevio.dexter.android.walsworth.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", HtmlAssetView.class, getClass().getClassLoader());
    // Requests the members binding of the superclass rather than a provided instance, so
    // injectMembers can hand the same object on for the fields HtmlAssetView inherits.
    _dpsAbstractWebView = (Binding<DpsAbstractWebView>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are listed as members-injection dependencies and none as get dependencies,
    // because nothing is constructed here.
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_dpsAbstractWebView);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    // Assigns directly to the view's package-visible fields, so their names and types must match
    // these bindings.
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Delegates last so the superclass binding injects the fields declared on DpsAbstractWebView
    // into the same object.
    _dpsAbstractWebView.injectMembers(object);
  }

}
