/*
 * Dagger members injector for FixedLayoutArticleContentViewController, which has no injectable
 * constructor and only field injection. attach looks up a binding for each of the eight @Inject
 * fields and for the superclass's members. getDependencies reports all of them to the graph.
 * injectMembers then copies each binding's value into the matching field. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.content.ContentFactory;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for FixedLayoutArticleContentViewController.
 *
 */
public final class FixedLayoutArticleContentViewController$$InjectAdapter extends Binding<FixedLayoutArticleContentViewController> implements MembersInjector<FixedLayoutArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<AbstractArticleContentViewController> supertype;

  public FixedLayoutArticleContentViewController$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing instance, not construct
    // one. The "members/" key names field injection for this class, false marks it as not a
    // singleton, and the class is passed as the requirer.
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.controller.FixedLayoutArticleContentViewController", false, FixedLayoutArticleContentViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.ContentFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector, not a provided instance. The
    // trailing false lets it resolve even if the superclass declares no @Inject members.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into getBindings, matching the
    // absence of constructor injection.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FixedLayoutArticleContentViewController object) {
    // These direct writes only compile because the controller declares its @Inject fields
    // package-private in this same package. Its constructor reads _preferencesService,
    // _viewFactory and _chromeCustomization right after injection, so each must be set by then.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Runs after this class's own fields are set, so fields declared in
    // AbstractArticleContentViewController are filled by that class's own injector.
    supertype.injectMembers(object);
  }
}
