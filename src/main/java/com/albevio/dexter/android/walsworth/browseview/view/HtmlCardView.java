/*
 * Shows a card whose content is a DynamicBanner rendered as HTML in an HtmlCardWebView,
 * downloading and parsing the banner and tracking its shared resources before display. setCard
 * swaps the banner, blocks it from purging, and cancels any pending banner download when the
 * content changes. onAttachedToWindow drives downloadAndDisplayDynamicBanner, which reuses an
 * up-to-date web view, requests a download through downloadAndParseBanner, or resolves installed
 * shared resources and adds the web view. The download completion handler and the shared-resource
 * change handler both lead back into downloadAndDisplayDynamicBanner on the UI thread. Size and
 * margins follow the DistilledCardTemplate, and a layout is requested again once distillation
 * completes.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.OperationTaskType;
import com.albevio.dexter.android.walsworth.operation.download.DynamicBannerDownloadOperationCreator;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.operation.update.SharedResourceUpdateCheckOperationCreator;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.ViewUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Parent CardView for the Card element which contains an HtmlCardWebView with
 * dynamic content with DynamicBanner and/or SharedResource image files.
 */
public class HtmlCardView extends CardView implements HasOnGestureListener
{	
	/**
	 * Filled by the inject call in the constructor, so these are set before setCard or any view
	 * lifecycle callback can use them.
	 */
	@Inject OperationManager _operationManager;
	@Inject OperationFactory _operationFactory;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject PurgeManager _purgeManager;
	@Inject SharedResourceUtils _sharedResourceUtils;
	@Inject NetworkUtils _networkUtils;
	@Inject ViewUtils _viewUtils;
	
	/**
	 * Null until addWebView runs; every place that resets it to null first calls removeAllViews so
	 * the old view leaves the hierarchy.
	 */
	private HtmlCardWebView _webView;
	/**
	 * Stored even when there is no web view, so addWebView can call onInView for a card that
	 * gained focus before its web view existed.
	 */
	private boolean _isOnFocus = false;
	private BrowseView _browseView = null;
	private DynamicBanner _dynamicBanner = null;
	private CollectionElement _collectionElement = null;
	/**
	 * Non-null while a banner download requested by this view is outstanding; read and cleared
	 * only under this object's monitor.
	 */
	private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;
	/**
	 * Null means not yet resolved; an empty list is a valid resolved state that still lets the web
	 * view be shown.
	 */
	private List<SharedResource> _sharedResources = null;
	/**
	 * References whose changed signals carry _referenceChangeHandler, dropped together with
	 * _sharedResources in clearSharedResources.
	 */
	private List<UnversionedReference<SharedResource>> _unversionedSharedResources = null;
	private OnGestureListener _gestureListener;
	
	public HtmlCardView(BrowseView browseView)
	{
		super(browseView.getContext());
		
		_browseView = browseView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// RecyclerView.LayoutParams are required here because updateTemplateProperties casts
		// getLayoutParams to that type to set margins.
		setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _gestureListener = new OnGestureListener.SimpleOnGestureListener();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Children are placed only after the template is distilled; the web view fills the
		// metadataGroup rectangle, and the other child slots are not laid out here.
		if (_distilledTemplate.initialized && _webView != null)
		{
			_webView.getView().layout(
					_distilledTemplate.metadataGroup.left,
					_distilledTemplate.metadataGroup.top,
					_distilledTemplate.metadataGroup.right,
					_distilledTemplate.metadataGroup.bottom);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Once distilled, the parent's specs are ignored and the card measures to the template
		// size exactly, e.g. a 300x250 template measures 300 by 250.
		if (_distilledTemplate.initialized)
		{
			updateTemplateProperties();
			super.onMeasure(
					View.MeasureSpec.makeMeasureSpec(_distilledTemplate.width, View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(_distilledTemplate.height, View.MeasureSpec.EXACTLY));
		}
		else
		{
			// The handler is added once and posts requestLayout, so this measure pass uses the
			// parent's specs and a later one uses the template size.
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void setDistilledTemplate(DistilledCardTemplate distilledTemplate)
	{
		// Compared by reference, so passing the same template object again skips reapplying
		// margins and background.
		if (distilledTemplate != _distilledTemplate)
		{
			_distilledTemplate = distilledTemplate;
			updateTemplateProperties();
		}
	}
	
	private void updateTemplateProperties()
	{
		if (_distilledTemplate.initialized)
		{
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
			lp.setMargins(
					_distilledTemplate.marginLeft,
					_distilledTemplate.marginTop,
					_distilledTemplate.marginRight,
					_distilledTemplate.marginBottom);
			
			// Setting the params again after changing the margins makes the parent lay this card
			// out with the new values.
			setLayoutParams(lp);
			setBackgroundColor(_distilledTemplate.backgroundColor);
		}
	}
	
	@Override
	public void setCard(Card card)
	{
		// Captured before super.setCard so a change of banner can be detected after the new card
		// is applied.
		DynamicBanner previousDynamicBanner = _dynamicBanner;
		super.setCard(card);
		
		if (card != null)
		{
			// The content element is cast to DynamicBanner, so a card with any other content type
			// throws ClassCastException here. The new banner is then blocked from purging until
			// the matching unregister below runs on a content change.
			_dynamicBanner = (DynamicBanner) card.getContentElement();
			_collectionElement = card.getCollectionElement();
			_purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
		}
		else
		{
			_dynamicBanner = null;
			_collectionElement = null;
		}
		
		// The web view is dropped on every setCard, even for the same banner, so the next display
		// fetches or builds one again.
		if (_webView != null)
		{
			removeAllViews();
			_webView = null;
		}
		
		// If the content is changing, no longer download banner or shared resources
		if (previousDynamicBanner != null && previousDynamicBanner != _dynamicBanner)
		{
			// Same monitor as downloadAndParseBanner and its completion handler, so the creator
			// cannot be cleared while a request is being made or its result handled.
			synchronized (this)
			{
				if (_dynamicBannerOperationCreator != null)
				{
					_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
					// Unregistering and nulling the creator makes a completion that still arrives
					// fail the handler's stale check.
					_dynamicBannerOperationCreator.unregisterRemovedHandler();
					_dynamicBannerOperationCreator = null;
				}
			}
			
			_purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
			
			clearSharedResources();
		}
	}
	
	private void clearSharedResources()
	{
		if (_sharedResources != null)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.", hashCode());
			
			// Change handlers are detached first so a later reference change cannot trigger a
			// download for resources this view has already dropped.
			for (UnversionedReference<SharedResource> unversionedReference : _unversionedSharedResources)
			{
				unversionedReference.getChangedSignal().remove(_referenceChangeHandler);
			}
			_unversionedSharedResources = null;
			
			// Unblock the shared resources from being purged.
			for (SharedResource sharedResource : _sharedResources)
			{
				_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
			}
			_sharedResources = null;
		}
	}
	
	public void setOnFocus(boolean isOnFocus)
	{
		// Lifecycle calls happen only on a real focus transition with a web view present;
		// otherwise only the flag is updated.
		if (_isOnFocus != isOnFocus && _webView != null)
		{
			if (isOnFocus)
			{
				_webView.getLifecycleDelegate().onInView();
				// Every gain of focus requests an update check for each shared resource of the
				// banner.
				checkForUpdatesOnSharedResources();
			}
			else
			{
				_webView.getLifecycleDelegate().onExitInView();
			}
		}
		_isOnFocus = isOnFocus;

	}
	
	private void checkForUpdatesOnSharedResources()
	{
		if (_dynamicBanner != null && _collectionElement != null)
		{
			List<DynamicContentSharedResource> contentSharedResources = _dynamicBanner.getSharedResources();
			for (DynamicContentSharedResource contentSharedResource : contentSharedResources)
			{
				UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Requesting shared resource update check for %s", 
						hashCode(), reference.getEntityId());
				
				// A new check creator is built per reference, tied to the collection that owns
				// this card's element.
				_operationManager.requestOperation(
						OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, 
						reference,
						new SharedResourceUpdateCheckOperationCreator(reference, _collectionElement.getCollection(), _operationFactory),
						false);
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.CARD_VIEW, "Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s",
					_dynamicBanner, _collectionElement);
		}
	}
	
	private void addWebView()
	{
		// The URI is only used when no cached web view is found and a new one has to be built.
		Uri uri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);
		
		// Web views are cached on the BrowseView per card; on a miss a new one is built from the
		// current shared resources and cached under this card.
		_webView = _browseView.getCachedWebview(_card, _sharedResources);
		if (_webView == null)
		{
			DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _dynamicBanner, _sharedResources);
			_webView = new HtmlCardWebView(_collectionContext, contentContext, uri);
			_browseView.addCachedWebview(_card, _webView);
		}
		else
		{
			// We need to reattach the same web view.
			ViewParent parent = _webView.getView().getParent();
			// A cached view may still sit in another HtmlCardView, and Android refuses to add a
			// view that already has a parent, so it is detached first.
			if (parent instanceof HtmlCardView)
				((HtmlCardView)parent).removeAllViews();
		}

		View view = _webView.getView();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		
		_viewUtils.addView(this, view);
		
		// Content is loaded for cached views too, not just new ones.
		_webView.loadContent();
		
		// setOnFocus skips lifecycle calls while there is no web view, so a card that is already
		// focused gets onInView here.
		if (_isOnFocus)
			_webView.getLifecycleDelegate().onInView();
	}
	
	private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler =
			new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes)
		{
			for (PropertyChange<UnversionedReference<SharedResource>> change : changes)
			{
				// A "tryAutoUpdate" change to true re-downloads the banner, which does nothing if
				// a download is already in flight.
				if ("tryAutoUpdate".equals(change.getPropertyName()) && (Boolean)change.getNewValue())
				{
					DpsLog.d(DpsLogCategory.CARD_VIEW, 
							"[%x] Detected that a shared resource update is available for our banner. Downloading new version.",
							HtmlCardView.this.hashCode());
					// Download the banner again, which should update our shared resources.
					// TODO: We might be smarter about handling just the single shared resource change without
					// having to re-download the banner.
					downloadAndParseBanner();
				}
				else if ("currentVersion".equals(change.getPropertyName()))
				{
					DpsLog.d(DpsLogCategory.CARD_VIEW, 
							"[%x] Detected that a shared resource update was downloaded for our banner. Unloading view to display new version.",
							HtmlCardView.this.hashCode());
					// When the new version is installed, the UI thread drops the web view and the
					// resolved resources, then redisplays without updates so resources are
					// resolved again from the manifest. If it is not installed, the break also
					// skips any remaining changes in this batch.
					if (((SharedResource)change.getNewValue()).isInstalled() == false)
					{
						DpsLog.e(DpsLogCategory.CARD_VIEW, "[%x] New version of the banner's shared resource is not installed. This should not happen.", HtmlCardView.this.hashCode());
						break;
					}
					else
					{
						_threadUtils.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (_webView != null)
								{
									DpsLog.d(DpsLogCategory.CARD_VIEW, 
											"[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.",
											HtmlCardView.this.hashCode());
									removeAllViews();
									_webView = null;
								}
								
								clearSharedResources();
								downloadAndDisplayDynamicBanner(false);
							}
						});
					}
				}
			}
		}
	};
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", hashCode());
		// Only this entry point allows shared-resource updates; the redisplay paths from the
		// handlers pass false.
		downloadAndDisplayDynamicBanner(true);
	}
	
	private void downloadAndDisplayDynamicBanner(boolean allowSharedResourceUpdates)
	{
		if (_webView != null)
		{
			// An existing web view is kept only if BrowseView reports it current for this card and
			// resource list; otherwise it is removed and rebuilt below.
			if (_browseView.isUpToDate(_webView, _card, _sharedResources))
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not null. No need to add the WebView.", hashCode());
				return;
			}
			else
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not out of date. Need to update the WebView.", hashCode());
				removeAllViews();
				_webView = null;
			}
		}
		
		// With no card, or while detached, nothing is shown or downloaded; the next
		// onAttachedToWindow tries again.
		if (_card == null)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.", hashCode());
		}
		else if (_viewUtils.isAttachedToWindow(this) == false)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.", hashCode());
		}
		else
		{
			boolean isInstalled = _dynamicBanner.isInstalled();
			boolean isParsed = _dynamicBanner.isParsed();
			// The banner must be both installed and parsed; either missing sends it to download.
			if (isInstalled && isParsed)
			{
				// We need the JSON file in order to find shared resources.
				ManifestJsonDescriptor manifestJson = _dynamicBanner.getManifestJson();
				if (manifestJson == null)
				{
					DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Must parse manifest json before getting list of shared resources.", hashCode());
					downloadAndParseBanner();
				}
				else
				{
					if (_sharedResources == null)
					{
						// Updates are allowed only when the caller permits them and the device is
						// online; this view and the purge manager are passed along with the
						// manifest.
						_sharedResources = _sharedResourceUtils.getInstalledSharedResources(
								manifestJson, 
								this, 
								allowSharedResourceUpdates && _networkUtils.isOnline(),
								_purgeManager);
						// A null result triggers a download and stops here, while an empty list
						// goes on to show the web view.
						if (_sharedResources == null)
						{
							DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.", hashCode());
							downloadAndParseBanner();
							return;
						}
						else
						{
							// Register for changes to shared resources
							Collection<DynamicContentSharedResource> contentSharedResources = manifestJson.sharedResourcesMap.values();
							_unversionedSharedResources = new ArrayList<UnversionedReference<SharedResource>>();
							for (DynamicContentSharedResource contentSharedResource : contentSharedResources)
							{
								UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
								_unversionedSharedResources.add(reference);
								reference.getChangedSignal().add(_referenceChangeHandler);
							}
						}
					}

					if (_webView == null)
					{
						DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(), _dynamicBanner.getName());
						addWebView();
						// Marks the card's download complete once the web view has been added.
						setDownloadComplete(true);
					}
				}
			}
			else
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Download needed. installed=%b, parsed=%b.", hashCode(), isInstalled, isParsed);
				downloadAndParseBanner();
			}
		}		
	}
	
	private synchronized void downloadAndParseBanner()
	{
		// Only one banner download per view at a time; a second call while one is pending returns
		// without requesting another.
		if (_dynamicBannerOperationCreator != null)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation creator was not null. Not re-downloading.", hashCode());
			return;
		}

		// Download and install the dynamic banner
		_dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(
				_collectionElement.getCollection(), _collectionElement, _dynamicBanner, 
				new Signal.Handler<Operation>()
		{
			@Override
			public void onDispatch(Operation operation)
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.", HtmlCardView.this.hashCode());
				synchronized(HtmlCardView.this)
				{
					// If our operation creator changed, then this operation is stale. No longer interested in its results.
					if (_dynamicBannerOperationCreator == null || _dynamicBannerOperationCreator.getRemovedHandler() != this)
					{
						DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation dispatched for the wrong download (%s)", HtmlCardView.this.hashCode(),
								_dynamicBannerOperationCreator);
						return;
					}
					
					_dynamicBannerOperationCreator.unregisterRemovedHandler();
					_dynamicBannerOperationCreator = null;
				}
				
				// Download completion is marked whether or not the operation succeeded, but only a
				// COMPLETED state redisplays, and that work is posted to the UI thread.
				setDownloadComplete(true);
				if (operation.getState() == OperationState.COMPLETED)
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							downloadAndDisplayDynamicBanner(false);
						}
					});
				}
			}
		},
		_operationFactory);

		// The creator serves as both key and creator, so setCard and onDetachedFromWindow can
		// cancel by passing the same object.
		_operationManager.requestOperation(
				OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, 
				_dynamicBannerOperationCreator,
				_dynamicBannerOperationCreator, false);
	}
		
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", hashCode());
		// Detaching cancels the pending download but keeps the web view, so reattaching can reuse
		// it if BrowseView still reports it current.
		synchronized (this)
		{
			if (_dynamicBannerOperationCreator != null)
			{
				_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
				_dynamicBannerOperationCreator.unregisterRemovedHandler();
				_dynamicBannerOperationCreator = null;
			}
		}
	}
	
	private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data) 
		{
			// post defers requestLayout to the view's message queue instead of running it inside
			// the signal dispatch.
			post(new Runnable()
			{
				@Override
				public void run() 
				{
					requestLayout();
				}
			});			
		}
	};
	
	@Override
	public OnGestureListener getOnGestureListener() 
	{
		// Always returns the SimpleOnGestureListener created in the constructor.
		return _gestureListener;
	}
}
