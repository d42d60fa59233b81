/*
 * Central creator for the collection view's controllers and helper managers, held as one instance
 * per object graph through @Singleton. Dagger fills its twenty fields after the no-argument
 * constructor runs. Each create method then hands the relevant subset of those shared services,
 * together with the caller's context objects, to a newly constructed controller or manager. Two
 * methods choose the concrete type: createEntityViewController switches on the kind of content
 * element, and createArticleContentViewController switches on how the dynamic content is laid out.
 * createCollectionContext passes the factory itself into the context, so code holding the context
 * can reach these create methods.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.paywall.MeteringDwellManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionView;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager;
import com.albevio.dexter.android.walsworth.operation.download.CollectionDownloadManager;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {

    /**
     * Field-injected services shared by every object this factory creates. They are null until the
     * members injector has run, so create methods on an instance built with new outside the graph
     * would pass nulls along.
     */
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ArticleEvents _articleEvents;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    PinManager _pinManager;
    @Inject
    FontUtils _fontUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Takes no arguments so Dagger can build the instance first and inject the fields afterwards;
     * the constructor body cannot use any of them, because they are still null at that point.
     */
    @Inject
    public ViewControllerFactory() { }

    /**
     * Picks the controller from the runtime type of the element's content. An Article gets an
     * ArticleViewController with the view, threading, device and signal helpers, and a Collection
     * gets a BrowseViewController with the wider set of analytics, auth, search, pinning and
     * chrome services. visibleToUser is forwarded only to the article controller. Any other
     * content type ends in an IllegalArgumentException naming its simple class, while a null
     * content element fails earlier with a NullPointerException from getClass.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext context, CollectionElement element,
            int distanceFromFocusElement, int viewableElementIndex, boolean visibleToUser, boolean preventNewDownloads) {
        ContentElement<?> ce = element.getContentElement();

        if (ce instanceof Article) {
            return new ArticleViewController(context, element, (Article) ce,
                    distanceFromFocusElement, viewableElementIndex, visibleToUser, preventNewDownloads, _viewFactory, _executor, _threadUtils, _deviceUtils,
                    _signalFactory, _articleViewUtils);
        }

        if (ce instanceof Collection) {
            return new BrowseViewController(context, element, distanceFromFocusElement, viewableElementIndex, preventNewDownloads,
                    _threadUtils, _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils, _collectionEvents,
                    _articleEvents, _bannerEvents, _signalFactory, _purgeManager, _authenticationModel, _searchEvents, _pinManager,
                    _chromeCustomization);
        }
        throw new IllegalArgumentException("Unhandled collection element type: " + ce.getClass().getSimpleName());
    }

    /**
     * Checks run in a fixed order and the first match wins: HTML content as judged by
     * ArticleViewUtils, then an Article flagged fit-to-screen, and otherwise the PDF fit-width
     * controller. That last case also covers any non-Article content that is not HTML. For
     * example, an Article that is both HTML and fit-to-screen gets the HTML controller.
     * visibleToUser reaches only the fixed-layout controller.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext collectionContext,
            DynamicContentContext contentContext, int distanceFromFocusElement, boolean visibleToUser) {
        DynamicContent dynamicContent = contentContext.getDynamicContent();

        if (_articleViewUtils.isHtmlArticle(dynamicContent)) {
            return new HtmlArticleContentViewController(collectionContext, contentContext,
                    distanceFromFocusElement, _signalFactory, _collectionEvents, _articleEvents);
        }

        if (dynamicContent instanceof Article && ((Article) dynamicContent).isFitToScreen()) {
            return new FixedLayoutArticleContentViewController(collectionContext, contentContext,
                    distanceFromFocusElement, visibleToUser, _signalFactory, _collectionEvents, _articleEvents);
        }
        return new PdfFitWidthArticleContentViewController(collectionContext, contentContext, distanceFromFocusElement,
                _signalFactory, _collectionEvents, _articleEvents);
    }

    /**
     * Uses none of the injected services; every input comes from the caller, including the HUD
     * controller that createHudViewController produces.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity activity, HudViewController hudViewController,
            CollectionFragment fragment, CollectionView collectionView, LoadAt loadAt) {
        return new CollectionViewController(activity, hudViewController, fragment, collectionView, loadAt);
    }

    /**
     * Passes thirteen of the injected services to the HUD controller; the result is the
     * hudViewController that createCollectionViewController and createCollectionContext take.
     */
    public HudViewController createHudViewController(CollectionActivity activity) {
        return new HudViewController(activity, _threadUtils, _referralMetrics, _executor, _networkUtils,
                _entitlementService, _authenticationModel, _viewFactory, _preferencesService, _deviceUtils, _searchEvents, _fontUtils,
                _chromeCustomization);
    }

    public CollectionContext createCollectionContext(CollectionActivity activity, HudViewController hudViewController, CollectionElement collectionElement,
            UnversionedReference<Publication> publication, CollectionElement drawerCollectionElement, CollectionFragment fragment,
            ApplicationDownloadManager applicationDownloadManager, boolean isDirectOpenTo) {
        // Passing this gives the context a reference back to the factory, and because the class is
        // a singleton, every context shares the same factory and its services.
        return new CollectionContext(activity, hudViewController, collectionElement, publication, drawerCollectionElement, fragment, applicationDownloadManager, this,
                isDirectOpenTo);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment fragment) {
        return new OverlayBindingActionService(_executor, fragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(Collection collection,
            CollectionScrollPositionManager positionManager) {
        // The boolean argument is fixed to true for every manager made here. The scroll position
        // manager comes from the caller, for instance one built by
        // createCollectionScrollPositionManager.
        return new CollectionDownloadManager(collection, true, positionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext context,
            CollectionScrollPositionManager scrollPositionManager) {
        // Uses no injected service; the context and scroll position manager are passed through
        // unchanged.
        return new MeteringDwellManager(context, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement, Collection collection,
            CollectionScrollPositionManager.ScrollPositionManagerMode managerMode, boolean isDirectOpenTo) {
        // Only the signal factory comes from injection; the mode and the isDirectOpenTo flag are
        // passed through unchanged.
        return new CollectionScrollPositionManager(collectionElement, collection, managerMode, _signalFactory, isDirectOpenTo);
    }
}
