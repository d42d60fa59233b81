/*
 * Injects an existing HtmlCardView's fields through Dagger 1 members-injection bindings. attach
 * asks the linker for one binding per injected field, plus the members binding of the CardView
 * supertype. getDependencies reports all of them so the graph can link and check them.
 * injectMembers copies each binding's instance into the matching field and then lets the supertype
 * fill CardView's own fields. attach has to run before injectMembers, because the binding fields
 * are null until then.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.ViewUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView>
    implements MembersInjector<HtmlCardView> {
  /**
   * Each binding field stays null until attach and is keyed in attach by the fully qualified type
   * name of the field it feeds.
   */
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ViewUtils> _viewUtils;
  /**
   * Members injector for CardView, so fields declared on the parent class get injected as well.
   */
  private Binding<CardView> supertype;

  public HtmlCardView$$InjectAdapter() {
    // A null provide key means this binding only injects members into an instance created
    // elsewhere and never constructs one; false marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.browseview.view.HtmlCardView", false, HtmlCardView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every request names HtmlCardView.class as the requester and resolves the key with this
    // adapter's class loader.
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationManager", HtmlCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", HtmlCardView.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", HtmlCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", HtmlCardView.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", HtmlCardView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", HtmlCardView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", HtmlCardView.class, getClass().getClassLoader());
    _viewUtils = (Binding<ViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ViewUtils", HtmlCardView.class, getClass().getClassLoader());
    // The "members/" prefix asks for CardView's members injector rather than a provider of
    // CardView instances, and the two trailing flags are passed only for this request.
    supertype = (Binding<CardView>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.browseview.view.CardView", HtmlCardView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the members-injection set and none go into getBindings, since this
    // adapter never provides an instance.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_viewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlCardView object) {
    // Each get() is called on every injection, so the binding decides whether the same instance is
    // shared between cards.
    object._operationManager = _operationManager.get();
    object._operationFactory = _operationFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    object._viewUtils = _viewUtils.get();
    // The supertype runs after this class's eight fields are set.
    supertype.injectMembers(object);
  }
}
