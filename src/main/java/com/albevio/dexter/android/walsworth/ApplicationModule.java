/*
 * Dagger 1 module that supplies the application object under three types, the application's own
 * ObjectGraph, and a small set of process-wide services: the ORMLite database helper, an HTTP
 * client, a scheduled executor, a JSON factory, a connectivity manager, the purchasing service and
 * a few plain factories. The large `injects` list names the classes the graph may fill through
 * `ObjectGraph.inject`, and `staticInjections` names classes whose static fields are filled only
 * when `injectStatics()` is called on the graph. The module reads the application through its
 * `_app` field, so the one-argument constructor must be used before any provider that reads it
 * runs. The database helper provider also calls back into the application graph to inject the
 * helper after ORMLite builds it.
 */
package com.albevio.dexter.android.walsworth;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.OverlayTracker;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.analytics.VideoOverlayTracker;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ArticleXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.DynamicContentManifestXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.FolioXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonParser;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader;
import com.albevio.dexter.android.walsworth.auth.AuthProgressDialogFactory;
import com.albevio.dexter.android.walsworth.auth.AuthenticationHandler;
import com.albevio.dexter.android.walsworth.auth.AuthenticationHandlerFactory;
import com.albevio.dexter.android.walsworth.auth.AuthenticationProvider;
import com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment;
import com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment;
import com.albevio.dexter.android.walsworth.browseview.view.BrowseView;
import com.albevio.dexter.android.walsworth.browseview.view.HtmlCardView;
import com.albevio.dexter.android.walsworth.browseview.view.HtmlCardWebView;
import com.albevio.dexter.android.walsworth.browseview.view.ImageCardView;
import com.albevio.dexter.android.walsworth.browseview.view.UpdatePill;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.BrowseViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.FixedLayoutArticleContentViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.HtmlArticleContentViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.collectionview.controller.PdfFitWidthArticleContentViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory;
import com.albevio.dexter.android.walsworth.collectionview.drawer.DrawerItemHolder;
import com.albevio.dexter.android.walsworth.collectionview.drawer.DrawerView;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.model.VideoOverlayViewModel;
import com.albevio.dexter.android.walsworth.collectionview.paywall.MeteringDwellManager;
import com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallDialogFragment;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinCollectionDialogFragment;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout;
import com.albevio.dexter.android.walsworth.collectionview.view.InvalidateLifecycleButton;
import com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressBar;
import com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressWheel;
import com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.content.AssetView;
import com.albevio.dexter.android.walsworth.content.ContentFactory;
import com.albevio.dexter.android.walsworth.content.CrossfadeView;
import com.albevio.dexter.android.walsworth.content.HtmlAssetView;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.PdfAssetView;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory;
import com.albevio.dexter.android.walsworth.content.overlays.AnimatorSetFactory;
import com.albevio.dexter.android.walsworth.content.overlays.BackgroundAudioService;
import com.albevio.dexter.android.walsworth.content.overlays.ButtonOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.CrossfadeOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.CustomVideoControls;
import com.albevio.dexter.android.walsworth.content.overlays.CustomVideoView;
import com.albevio.dexter.android.walsworth.content.overlays.FullscreenCustomVideoControls;
import com.albevio.dexter.android.walsworth.content.overlays.FullscreenVideoActivity;
import com.albevio.dexter.android.walsworth.content.overlays.ImageOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.ImagePanOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.ImageSequenceOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.MultiStateOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.ScrollableFrameOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.SlideshowAnimator;
import com.albevio.dexter.android.walsworth.content.overlays.VideoOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.binding.BindingsFactory;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayActionTasks;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.content.overlays.web.WebOverlayView;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadRunnable;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadRunnableFactory;
import com.albevio.dexter.android.walsworth.entitlement.Entitlement;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementParser;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.extensibility.application.CQMApplication;
import com.albevio.dexter.android.walsworth.extensibility.context.CQMContext;
import com.albevio.dexter.android.walsworth.extensibility.entitlement.CQMEntitlement;
import com.albevio.dexter.android.walsworth.extensibility.user.CQMUser;
import com.albevio.dexter.android.walsworth.glide.DpsContentElementFetcher;
import com.albevio.dexter.android.walsworth.glide.DpsOkHttpFetcher;
import com.albevio.dexter.android.walsworth.glide.DpsSafeKeyGenerator;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.image.BitmapPool;
import com.albevio.dexter.android.walsworth.library.settings.AcknowledgementActivity;
import com.albevio.dexter.android.walsworth.library.settings.SettingsActivity;
import com.albevio.dexter.android.walsworth.library.settings.SettingsFragment;
import com.albevio.dexter.android.walsworth.library.settings.StorageSelectorFragment;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionChunks;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollectionData;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.PagedChunk;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.enums.Marketplace;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicBannerSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.operation.PersistenceUtils;
import com.albevio.dexter.android.walsworth.operation.PurchaseOperation;
import com.albevio.dexter.android.walsworth.operation.RefreshEntitlementsOperation;
import com.albevio.dexter.android.walsworth.operation.RefreshOffersOperation;
import com.albevio.dexter.android.walsworth.operation.SignInOperation;
import com.albevio.dexter.android.walsworth.operation.SignOutOperation;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionElementsDownloadOperationBucket;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadElementsOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager;
import com.albevio.dexter.android.walsworth.operation.download.CollectionDownloadManager;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperationList;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentUpdateOperationList;
import com.albevio.dexter.android.walsworth.operation.download.ManifestJsonDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestJsonParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestXmlDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestXmlParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.RefreshProductIdsOperation;
import com.albevio.dexter.android.walsworth.operation.download.SetSharedResourcesOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceDownloadOperationList;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceJsonDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceJsonParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourcesDownloadOperationBucket;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourcesDownloadOperationList;
import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;
import com.albevio.dexter.android.walsworth.operation.pinning.ClearPinFlagsOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionArticlesOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionBrowsePageOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionPagedChunksOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinInProgressOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinnedOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinnedWithErrorOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperationList;
import com.albevio.dexter.android.walsworth.operation.prefetch.PrefetchCardOperationList;
import com.albevio.dexter.android.walsworth.operation.purge.CollectionPurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.DynamicContentPurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.operation.purge.SharedResourcePurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.UpdateAccessedTimeOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.CollectionRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.LayoutRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.SearchRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.albevio.dexter.android.walsworth.operation.update.CollectionUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.CollectionVisibilityCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.PublicationUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.SharedResourceUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.pdf.MuPdfLibrary;
import com.albevio.dexter.android.walsworth.pdf.PdfManager;
import com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.UpgradeHelper;
import com.albevio.dexter.android.walsworth.placeholder.SdcardBrowserFragment;
import com.albevio.dexter.android.walsworth.placeholder.TestDpsDownloadTaskFragment;
import com.albevio.dexter.android.walsworth.placeholder.TestService;
import com.albevio.dexter.android.walsworth.placeholder.TestSettingsFragment;
import com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager;
import com.albevio.dexter.android.walsworth.preflightview.PreflightDrawerActivity;
import com.albevio.dexter.android.walsworth.preflightview.PreflightLoginActivity;
import com.albevio.dexter.android.walsworth.preflightview.PreflightModel;
import com.albevio.dexter.android.walsworth.preflightview.PreflightProfileActivity;
import com.albevio.dexter.android.walsworth.preflightview.PreflightProjectsAdapter;
import com.albevio.dexter.android.walsworth.preflightview.PreflightProjectsFragment;
import com.albevio.dexter.android.walsworth.proofing.ProofingService;
import com.albevio.dexter.android.walsworth.proofing.ProofingUtils;
import com.albevio.dexter.android.walsworth.purchasing.GooglePurchasingService;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.push.DpsFcmListenerService;
import com.albevio.dexter.android.walsworth.push.PushService;
import com.albevio.dexter.android.walsworth.push.RegistrationIntentService;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.SignalingArrayList;
import com.albevio.dexter.android.walsworth.signal.collection.SignalingHashMap;
import com.albevio.dexter.android.walsworth.socialshare.SocialShareService;
import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;
import com.albevio.dexter.android.walsworth.utils.AlertUtils;
import com.albevio.dexter.android.walsworth.utils.AmasParser;
import com.albevio.dexter.android.walsworth.utils.ArticlesJsonParser;
import com.albevio.dexter.android.walsworth.utils.BackdoorUtils;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DownloadAndParseArticlesJsonOperation;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.ExtensibilityUtils;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.LoggingInterceptor;
import com.albevio.dexter.android.walsworth.utils.MediaUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.NotificationHelper;
import com.albevio.dexter.android.walsworth.utils.PdfUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.StorageLocation;
import com.albevio.dexter.android.walsworth.utils.StorageLocationFactory;
import com.albevio.dexter.android.walsworth.utils.StorageUtils;
import com.albevio.dexter.android.walsworth.utils.TimeUtils;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.ViewUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.NetworkExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ScrollerFactory;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;
import com.albevio.dexter.android.walsworth.web.WebViewUtils;
import com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory;
import com.albevio.dexter.android.walsworth.webview.DpsPluginJSInterceptor;
import com.albevio.dexter.android.walsworth.webview.DpsSystemWebView;
import com.albevio.dexter.android.walsworth.webview.DpsSystemWebViewClient;
import com.albevio.dexter.android.walsworth.webview.DpsWebViewGestureListener;
import com.albevio.dexter.android.walsworth.webview.DpsWebViewJavascriptInterface;
import com.albevio.dexter.android.walsworth.webview.InAppBrowserClient;
import com.albevio.dexter.android.walsworth.webview.InAppBrowserFragment;
import com.albevio.dexter.android.walsworth.webview.JavascriptEventToViewerGesture;
import com.albevio.dexter.android.walsworth.webview.JupiterHtmlContract;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

/**
 * The Dagger module for providing DI bindings on the {@link MainApplication}
 * instance.
 */
@Module(
		injects = {
				AcknowledgementActivity.class,
				ActivityLifecycleService.class,
				AlertUtils.class,
				AmasParser.class,
				AnalyticsAppEvents.class,
				AnalyticsTracker.class,
				ApplicationDownloadManager.class,
				ApplicationOpenHelper.class,
				Article.class,
				ArticleSharedResource.class,
				ArticleEvents.class,
				ArticlesJsonParser.class,
				ArticleViewController.class,
				ArticleViewUtils.class,
				ArticleXmlReader.class,
				AssetView.class,
				AuthenticationHandler.class,
				AuthenticationHandlerFactory.class,
				AuthProgressDialogFactory.class,
				BackdoorUtils.class,
				BackgroundAudioService.class,
				BackgroundExecutor.class,
				Banner.class,
				BannerEvents.class,
				BindingsFactory.class,
				BitmapFactory.class,
				BitmapPool.class,
				BitmapUtils.class,
				BrowseView.class,
				BrowseViewController.class,
				ButtonOverlayView.class,
				CardTemplate.class,
				ChromeCustomization.class,
				ClearPinFlagsOperation.class,
				Collection.class,
				CollectionActivity.class,
				CollectionChunks.class,
				CollectionDependencyHelper.class,
				CollectionDownloadManager.class,
				CollectionDrawerLayout.class,
				CollectionElement.class,
				CollectionElementsDownloadOperationBucket.class,
				CollectionEvents.class,
				CollectionFragment.class,
				CollectionLoadElementsOperation.class,
				CollectionLoadMoreElementsOperation.class,
				CollectionUpdateCheckOperation.class,
				CollectionVisibilityCheckOperation.class,
				CollectionPurgeOperation.class,
				CollectionRefreshOperation.class,
				CollectionSharedResourceUpdateCheckOperation.class,
				CollectionSharedResourceUpdateCheckOperationBucket.class,
				CollectionShellInPlaceUpdateOperation.class,
				CollectionViewController.class,
				CollectionViewUtils.class,
				ContentElement.class,
				ContentFactory.class,
				ContentLifecycleDelegateFactory.class,
				CQMApplication.class,
				CQMContext.class,
				CQMEntitlement.class,
				CQMUser.class,
				CrossfadeOverlayView.class,
				CrossfadeView.class,
				CustomVideoControls.class,
				CustomVideoView.class,
				DatabaseUtils.class,
				DeviceUtils.class,
				DownloadAndParseArticlesJsonOperation.class,
				DpsContentElementFetcher.class,
				DpsCordovaWebViewFactory.class,
				DpsDownloadManager.class,
				DpsDownloadRunnable.class,
				DpsDownloadRunnableFactory.class,
				DpsFcmListenerService.class,
				DpsGestureDetector.class,
				DpsGestureListener.class,
				DpsOkHttpFetcher.class,
				DpsPluginJSInterceptor.class,
				DpsSafeKeyGenerator.class,
				DpsSystemWebView.class,
				DpsSystemWebViewClient.class,
				DpsWebViewGestureListener.class,
				DpsWebViewJavascriptInterface.class,
				DrawerItemHolder.class,
				DrawerView.class,
				DynamicBanner.class,
				DynamicBannerSharedResource.class,
				DynamicContent.class,
				DynamicContentDownloadAndParseOperation.class,
				DynamicContentDownloadAndParseOperationBucket.class,
				DynamicContentDownloadAndParseOperationList.class,
				DynamicContentManifestXmlReader.class,
				DynamicContentPurgeOperation.class,
				DynamicContentSharedResource.class,
				DynamicContentUpdateAndDownloadOperationList.class,
				DynamicContentUpdateOperationList.class,
				Entitlement.class,
				EntitlementHelper.class,
				EntitlementParser.class,
				EntitlementService.class,
				Entity.class,
				EntityDeliveryServiceParser.class,
				EntityFactory.class,
				EntityRefreshOperation.class,
				EntityUpdateCheckOperation.class,
				ExtensibilityUtils.class,
				ExternalIntentHandler.class,
				FileUtils.class,
				FilteredCollection.class,
				FixedLayoutArticleContentViewController.class,
				ExceptionUtils.class,
				FilteredCollectionData.class,
				FolioXmlReader.class,
				FontUtils.class,
				FullscreenCustomVideoControls.class,
				FullscreenVideoActivity.class,
				GooglePurchasingService.class,
				HtmlArticleContentViewController.class,
				HtmlAssetView.class,
				HtmlCardView.class,
				HtmlCardWebView.class,
				HttpUtils.class,
				ImageCardView.class,
				ImageOverlayView.class,
				ImagePanOverlayView.class,
				ImageSequenceOverlayView.class,
				InAppBrowserActivity.class,
				InAppBrowserClient.class,
				InAppBrowserFragment.class,
				InvalidateLifecycleButton.class,
				JavascriptEventToViewerGesture.class,
				JupiterHtmlContract.class,
				Layout.class,
				LayoutCardTemplate.class,
				LayoutRefreshOperation.class,
				LoggingService.class,
				ManifestJsonDownloadOperation.class,
				ManifestJsonReader.class,
				ManifestJsonParser.class,
				ManifestJsonParseOperation.class,
				ManifestXmlDownloadOperation.class,
				ManifestXmlParseOperation.class,
				MasterAccount.class,
				MediaPlaybackManager.class,
				MediaUtils.class,
				MemoryManager.class,
				MeteringDwellManager.class,
				ModelObjectCache.class,
				MultiStateOverlayView.class,
				NativeAuthenticationFragment.class,
				NavigationController.class,
				NetworkExecutor.class,
				NetworkUtils.class,
				NotificationHelper.class,
				OperationFactory.class,
				OperationManager.class,
				OperationProgressBar.class,
				OperationProgressWheel.class,
				OverlayActionTasks.OpenLinkActionTask.class,
				OverlayActionTasks.ParallelActionTask.class,
				OverlayBindingActionService.class,
				OverlayTracker.class,
				PagedChunk.class,
				PaywallDialogFragment.class,
				PdfAssetView.class,
				PdfFitWidthArticleContentViewController.class,
				PdfManager.class,
				PeekabooManager.class,
				PersistenceManager.class,
				PersistenceUtils.class,
				PinCollectionArticlesOperation.class,
				PinCollectionBrowsePageOperation.class,
				PinCollectionPagedChunksOperation.class,
				PinCollectionDialogFragment.class,
				PinCollectionDynamicBannersOperationList.class,
				PinCollectionOperationList.class,
				PinManager.class,
				PinNotificationService.class,
				PinUtils.class,
				PreferencesService.class,
				PrefetchCardOperationList.class,
				PreflightLoginActivity.class,
				PreflightDrawerActivity.class,
				PreflightModel.class,
				PreflightProfileActivity.class,
				PreflightProjectsAdapter.class,
				PreflightProjectsFragment.class,
				PreflightPublication.class,
				ProofingService.class,
				ProofingUtils.class,
				Publication.class,
				PublicationUpdateCheckOperation.class,
				PurchaseOperation.class,
				PurchasingService.class,
				PurgeManager.class,
				PushService.class,
				RefreshEntitlementsOperation.class,
				RefreshOffersOperation.class,
				RefreshProductIdsOperation.class,
				RegistrationIntentService.class,
				RendererFactory.class,
				ScrollableFrameOverlayView.class,
				ScrollerFactory.class,
				ScrollView2D.class,
				SdcardBrowserFragment.class,
				SearchEvents.class,
				SearchRefreshOperation.class,
				SetPinInProgressOperation.class,
				SetPinnedOperation.class,
				SetPinnedWithErrorOperation.class,
				SetSharedResourcesOperation.class,
				SettingsActivity.class,
				SettingsFragment.class,
				SettingsService.class,
				SharedPreferencesFactory.class,
				SharedResource.class,
				SharedResourceJsonDownloadOperation.class,
				SharedResourceJsonParseOperation.class,
				SharedResourceDownloadOperation.class,
				SharedResourceDownloadOperationList.class,
				SharedResourcesDownloadOperationBucket.class,
				SharedResourcesDownloadOperationList.class,
				SharedResourcePurgeOperation.class,
				SharedResourceUpdateCheckOperation.class,
				SharedResourceUtils.class,
				SignalFactory.class,
				SignInOperation.class,
				SignOutOperation.class,
				SocialShareService.class,
				SplashScreenView.class,
				StorageLocation.class,
				StorageLocationFactory.class,
				StorageSelectorFragment.class,
				StorageUtils.class,
				SlideshowAnimator.class,
				StreamFactory.class,
				TestDpsDownloadTaskFragment.class,
				TestService.class,
				TestSettingsFragment.class,
				ThreadUtils.class,
				TimeUtils.class,
				UnpinCollectionOperation.class,
				UnpinCollectionOperationList.class,
				UnversionedReference.class,
				UpdateAccessedTimeOperation.class,
				UpdatePill.class,
				UpgradeHelper.class,
				VersionedEntityMimeTypes.class,
				VideoOverlayTracker.class,
				VideoOverlayView.class,
				VideoOverlayViewModel.class,
				ViewControllerFactory.class,
				ViewFactory.class,
				ViewUtils.class,
				WebViewAuthenticationFragment.class,
				WebOverlayView.class,
				WebViewUtils.class
		},
		library = true,
		staticInjections = {
				SignalingHashMap.class,
				SignalingArrayList.class,
				ARApp.class,
				Article.class,
				ArticleSharedResource.class,
				Banner.class,
				CardMatrix.class,
				CardTemplate.class,
				Collection.class,
				CollectionChunks.class,
				CollectionElement.class,
				CollectionViewUtils.class,
				ContentElement.class,
				DistilledCardTemplate.class,
				DpsActivity.class,
				DynamicBanner.class,
				DynamicBannerSharedResource.class,
				Entitlement.class,
				EntitlementService.class,
				FilteredCollectionData.class,
				Layout.class,
				LayoutCardTemplate.class,
				MasterAccount.class,
				MuPdfLibrary.class,
				PagedChunk.class,
				PdfUtils.class,
				PinNotificationService.class,
				PreflightPublication.class,
				PreflightModel.class,
				ProofingService.class,
				Publication.class,
				SharedResource.class,
				UnversionedReference.class,
				UriUtils.class
		}
)
public class ApplicationModule {

	// The application every provider in this module reads, except the ConnectivityManager
	// provider. It is set once by the one-argument constructor and not reassigned. Without it, the
	// three application providers return null, and the providers that call methods on it throw
	// NullPointerException.
	private MainApplication _app;

	// Binds the module to the running application. All later requests for Application,
	// MainApplication, Context, Resources and ObjectGraph resolve through this one reference.
	public ApplicationModule(MainApplication app) {
		// Storing the reference is all the constructor does. No service is built here; every
		// service is created lazily the first time the graph asks for its type.
		_app = app;
	}

	// Leaves `_app` null. A graph built from a module made this way can only use providers that do
	// not read `_app`: the animator set factory, connectivity manager, referral metrics, executor,
	// HTTP client, JSON factory, and the authentication and purchasing providers.
	public ApplicationModule() {}

	// Has no @Singleton annotation, so Dagger calls this method on every request. Every call still
	// returns the same `_app` reference, so there is one application object whatever the scope.
	@Provides
	Application provideApplication() {
		// Returns the MainApplication instance widened to Application. Injectees that only need
		// the framework type get the same object as those that ask for MainApplication.
		return _app;
	}

	// Exposes the concrete application type, so injectees can call members of MainApplication such
	// as `getApplicationGraph`.
	@Provides
	MainApplication provideMainApplication() {
		// Same reference as `provideApplication` and `provideContext`. The three bindings differ
		// only in the declared type Dagger matches against.
		return _app;
	}

	// Any request for a plain Context gets the application context, not an Activity. Injectees
	// therefore hold the process-lifetime object rather than a screen-scoped one.
	@Provides Context provideContext() {
		// Returns `_app` directly. `providesApplicationOpenHelper` receives this value through its
		// `appContext` parameter.
		return _app;
	}

	/**
	 * Returns the ObjectGraph built in the MainApplication shared instance
	 * @return the application graph
	 */
	@Provides
	ObjectGraph provideGraph() {
		// Lets injected classes reach the graph to inject objects they create themselves. The
		// value is whatever `getApplicationGraph()` returns when the provider runs, because the
		// method is unscoped and reads it on each request.
		return _app.getApplicationGraph();
	}

	// Unscoped, so each request asks the application for its Resources again rather than caching
	// one instance in the graph.
	@Provides
	Resources provideResources() {
		// Delegates to the Context method on the application. Injectees get the application-level
		// resources, not those of any Activity.
		return _app.getResources();
	}

	// Singleton-scoped, so this graph opens the ORMLite helper once and hands the same instance to
	// every consumer.
	@Singleton
	@Provides
	ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
		// Registers ApplicationOpenHelper with ORMLite's OpenHelperManager. Lookups that go
		// through the manager without a class argument then resolve to this same helper type as
		// the provider below.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
		// ORMLite's OpenHelperManager creates the helper for the given context and class, or
		// returns the one it already holds, and keeps a usage count for it. Because this provider
		// is a singleton, the graph takes one reference through this path.
		ApplicationOpenHelper helper = OpenHelperManager.getHelper(
				appContext,
				ApplicationOpenHelper.class
		);

		// ORMLite constructs the helper itself, so Dagger has not filled its @Inject fields at
		// this point. This call fills them from the application graph, which is why
		// ApplicationOpenHelper appears in `injects`. It needs `getApplicationGraph()` to return a
		// non-null graph when the helper is first requested.
		_app.getApplicationGraph().inject(helper);

		// The helper is returned only after injection, so consumers receive it with its
		// dependencies already set.
		return helper;
	}

	// One AnimatorSetFactory per graph. Every overlay or view that injects it shares the same
	// factory object.
	@Singleton
	@Provides
	AnimatorSetFactory provideAnimatorSetFactory() {
		// Plain construction; any dependencies the factory has are not injected by this provider.
		return new AnimatorSetFactory();
	}

	// Singleton-scoped, so the system service is looked up once and the same manager is reused for
	// every later injection.
	@Singleton
	@Provides
	ConnectivityManager provideConnectivityManager() {
		// Reads the context through the static `MainApplication.getAppContext()` rather than
		// `_app`. This is the only provider here whose result does not come from the module field.
		// The cast follows Android's contract for `CONNECTIVITY_SERVICE`.
		return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// A single ReferralMetrics instance per graph, so every injectee shares whatever state it
	// accumulates.
	@Singleton
	@Provides
	ReferralMetrics provideReferralMetrics() {
		// Created with its no-argument constructor. The provider supplies nothing else to it.
		return new ReferralMetrics();
	}

	// One executor is shared by every class that injects ScheduledExecutorService. Tasks from all
	// of them compete for the same pool.
	@Singleton
	@Provides
	ScheduledExecutorService provideScheduledExecutor() {
		// Creates a scheduled pool with six core threads named through ThreadUtils' factory.
		// Threads start on demand up to that count, so a seventh task due at the same moment waits
		// for a free thread. The module never shuts the pool down.
		return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
	}

    // Singleton-scoped, so all network code injected from this graph shares one OkHttpClient and
    // its connection pool and dispatcher.
    @Singleton
	@Provides
	OkHttpClient provideHttpClient() {
        // Each timeout is 30 seconds and applies per operation. A connection attempt, a single
        // socket read or a single write that stalls longer fails with a timeout exception; for
        // example, a server that sends headers and then goes quiet for 31 seconds aborts the read.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS);
		// The performance flag is read once, when the client is first built. Changing the flag
		// afterwards does not add or remove the interceptor for this graph.
		if (MainApplication.isPerformance()) {
			// Added as a network interceptor, not an application interceptor. In OkHttp it
			// therefore sees each request actually sent over the wire, including each redirect
			// hop, and not responses served from cache.
			builder.addNetworkInterceptor(new LoggingInterceptor());
		}
        // `build()` freezes the configuration, so the timeouts and interceptor choice above are
        // fixed for the lifetime of the singleton.
        return builder.build();
    }

	// Binds the AuthenticationProvider interface to the EntitlementService the graph supplies.
	// Code asking for either type talks to the entitlement service, and this compiles only because
	// EntitlementService implements AuthenticationProvider.
	@Singleton
	@Provides
	AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
		// No new object is made. Because this provider is a singleton, the EntitlementService it
		// receives first is cached as the AuthenticationProvider for the rest of the graph's life.
		return entitlementService;
	}

    // Jackson's JsonFactory is thread-safe and meant to be reused, so one shared instance serves
    // every parser and generator created through the graph.
    @Singleton
    @Provides
    JsonFactory provideJsonFactory() {
        // Created with default Jackson features; the provider enables or disables no feature.
        return new JsonFactory();
    }

	// The marketplace is checked only when PurchasingService is first requested, because the
	// provider is a singleton. A marketplace change made later through SettingsService does not
	// rebuild the service for this graph.
	@Singleton
	@Provides
	PurchasingService providePurchasingService(final SettingsService settingsService) {
		// Compares the enum constant by identity. Only the GOOGLE marketplace yields a concrete
		// implementation; every other value falls through to the null return.
		if (settingsService.getMarketplace() == Marketplace.GOOGLE) {
			// The Google implementation is built with its no-argument constructor and is not
			// injected by this provider.
			return new GooglePurchasingService();
		}
		// For any marketplace other than GOOGLE, code that injects PurchasingService receives null
		// and has to handle the absence of a purchasing backend itself.
		return null;
	}

}
