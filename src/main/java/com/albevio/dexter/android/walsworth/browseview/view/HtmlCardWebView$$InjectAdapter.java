package com.albevio.dexter.android.walsworth.browseview.view;

import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject HtmlCardWebView.  Unlike instances
 * obtained through {@code @Inject}, these instances will not support method injection.
 */
public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
  /**
   * Both bindings stay null until attach() resolves them through the linker.
   */
  private Binding<com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlCardWebView$$InjectAdapter() {
    // There is no provide key and no singleton. This binding only fills members of an instance
    // created elsewhere.
    super(null, "members/com.albevio.dexter.android.walsworth.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graphs.
   */
  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
    // false: the supertype may have no injectable members. true: its binding may come from a
    // library module.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * as well as any supertype members declared to support field injection.
   */
  @Override public void injectMembers(HtmlCardWebView object) {
    // This class's field is set first, then the members declared on DpsAbstractWebView are
    // injected.
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
