/*
 * Drives one article page in a collection view. It decides whether to show a splash screen while
 * an update or download runs, a paywall, or a content controller that renders the article.
 * updateArticleDisplay is the single main-thread decision point. The article, authentication,
 * entitlement and preview handlers, and the handlers fired when an operation is removed, all
 * re-run it by posting _updateArticleContentRunnable; that runnable tells the memory manager when
 * a controller was created. _sharedResources and _downloadAndParseOperation are also written from
 * operation callbacks, so they are guarded by locking on the controller. Sizing, visibility,
 * lifecycle and saved-state calls pass through to the content controller once it exists.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.view.ArticleView;
import com.albevio.dexter.android.walsworth.collectionview.view.EntityView;
import com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The controller for articles.  Handles download, installation, parsing, updates, etc. 
 */
@SuppressWarnings("ConstantConditions")
public class ArticleViewController extends AbstractEntityViewController
{	
	// static final declarations
	private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap;
	/**
	 * Built when the class is first loaded, so MainApplication.getAppContext() must already return
	 * a context at that point.
	 */
	static
	{
		Resources res = MainApplication.getAppContext().getResources();
		final String downloading = res.getString(R.string.downloading);
		_splashScreenDownloadingTextMap = new HashMap<>();
		_splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloading);
		_splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloading);
		// ACTIVE and COMPLETED share the downloading text and PAUSED has its own. Any other state,
		// such as FAILED, has no entry in the map passed to the splash screen.
		_splashScreenDownloadingTextMap.put(OperationState.PAUSED, res.getString(R.string.download_paused));
	}

	// Simple injected references
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	PeekabooManager _peekabooManager;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	CollectionEvents _collectionEvents;
	@Inject
	SharedResourceUtils _sharedResourceUtils;

	// constructor-initialized members
	private final Article _article;
	/**
	 * Created once in the constructor and returned by getView. The content controller's view is
	 * later inserted into it at index 0.
	 */
	private final ArticleView _articleView;

	// other members
	private List<SharedResource> _sharedResources = null;
	/**
	 * Null while a splash screen or paywall is shown. A non-null value is what
	 * hasFinishedDownloading reports, and it stops updateArticleDisplay from doing anything.
	 */
	private AbstractArticleContentViewController _contentController = null;
	/**
	 * Defaults to Integer.MAX_VALUE until the constructor stores the real distance.
	 */
	private int _distanceFromFocusElement = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	/**
	 * Non-null while an update operation is in flight, which keeps updateArticleDisplay from
	 * starting a second one. The removed handler clears it once the operation is done.
	 */
	private OperationList _articleUpdateOperation = null;
	/**
	 * Non-null while a download request is outstanding. It is read and written only under the
	 * controller's lock, because operation callbacks touch it.
	 */
	private OperationBucket _downloadAndParseOperation = null;
	/**
	 * Volatile because signal handlers set it on other threads while updateArticleDisplay reads it
	 * on the main thread.
	 */
	private volatile boolean _needsArticleUpdate = true;
	
	// Construct
	//--------------------------------------------------------------------------------------------
	ArticleViewController(CollectionContext collectionContext,
			CollectionElement collectionElement,
			Article article,
			int distanceFromFocusElement,
			int viewableIndex,
			boolean visibleToUser,
			boolean preventContentLoading,
			ViewFactory viewFactory,
			BackgroundExecutor backgroundExecutor,
			ThreadUtils threadUtils,
			DeviceUtils deviceUtils,
			SignalFactory signalFactory,
			ArticleViewUtils articleViewUtils)
	{
		super(collectionContext, collectionElement, article, distanceFromFocusElement,
				viewableIndex, preventContentLoading, viewFactory, backgroundExecutor,
				threadUtils, deviceUtils, signalFactory);

		if (collectionElement == null)
		{
			throw new IllegalArgumentException("Article must not be null");
		}

		// Must come before the lines below, which use the injected _purgeManager,
		// _entitlementService and _networkUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_distanceFromFocusElement = distanceFromFocusElement;
		_visibleToUser = visibleToUser;
		_articleView = _viewFactory.createArticleView(_collectionContext.getActivity());

		// Paired with the unregister call for the article in unloadController.
		_purgeManager.registerPurgeBlocker(_article, this, false);
		_article.getChangedSignal().add(_articleChangeHandler);
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
		// The initial value comes from ArticleViewUtils. Later handlers only ever set it to true,
		// and only the update-completed handler sets it back to false.
		_needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article,
				_collectionElement.getCollection());

		// in case permissions/entitlements change while we're going, lets update the article
		_entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

		// updateArticleDisplay throws CalledFromWrongThreadException off the main thread, so this
		// constructor must run on the main thread.
		updateArticleDisplay();
	}

	// Public Methods
	//--------------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------
	@Override
	public void setMaxDimensions(Dimension maxDimension, int viewableArticleIndex) 
	{
		super.setMaxDimensions(maxDimension, viewableArticleIndex);
		if (_contentController != null)
		{
			// Forwards _maxDimension as it stands after the super call, rather than the argument.
			_contentController.setMaxDimensions(_maxDimension, viewableArticleIndex);
		}
	}
	
	// Private/Protected methods
	//--------------------------------------------------------------------------------------------
	boolean updateArticleDisplay()
	{
		boolean displayUpdated = false;

		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("Must update display on main thread");
		}

		if (_contentController == null && !_isDestroyed)
		{
			boolean isOnline = _networkUtils.isOnline();
			// A shell article updates even offline. A non-shell article needing an update while
			// offline falls through to the access check and shows whatever is installed.
			if (_article.isShell() || (_needsArticleUpdate && isOnline))
			{
				// The update is started only if none is in flight. The removed handler clears the
				// field, and its completion posts another pass through here.
				if (_articleUpdateOperation == null)
				{
					showSplashScreen(true);
					_collectionContext.getMeteringDwellManager().
							unregisterDisplayedElement(_collectionElement);

					//execute article update operation
					_articleUpdateOperation = _operationFactory.
							createDynamicContentUpdateOperationList(_article,
							_collectionElement.getCollection());
					// The splash view may be absent, in which case the operation simply runs
					// without a progress display.
					if (getSplashScreenView() != null)
					{
						getSplashScreenView().setOperation(_articleUpdateOperation, null);
					}
					_articleUpdateOperation.getRemovedSignal().
							add(_articleUpdateRemovedHandler);
					try
					{
						// Runs on the background executor. A DoubleStartException cannot normally
						// occur for a freshly created list, so it is only logged.
						_articleUpdateOperation.start(_backgroundExecutor);
					}
					catch (Operation.DoubleStartException e)
					{
						DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e,
								"We just created this Operation, it should not be possible to " +
								"double start it.");
					}
				}
			}
			else
			{
				AccessState accessState = _article.getAccessState();
				// Access is granted when the collection or the article is entitled (the offline
				// flag is passed through), or when the state is neither PROTECTED nor
				// METERED-without-preview. For example, METERED with canPreview() true is shown,
				// and METERED with canPreview() false and no entitlement gets the paywall.
				if (((_collectionElement.getCollection().
						isEntitled(!_networkUtils.isOnline()) ||
						_article.isEntitled(!_networkUtils.isOnline())) ||
						(accessState != AccessState.PROTECTED && !(accessState ==
								AccessState.METERED && !_article.canPreview()))))
				{
					hidePaywall();
					boolean isReadyForController = true;

					ManifestJsonDescriptor manifest = _article.getManifestJson();

					boolean isInstalled =
							_article.isInstalled() && _article.isDownloaded(DynamicContent
									.DownloadPart.SHARED_RESOURCE_OBJECTS);
					// Content needs all four conditions: installed, shared resource objects
					// downloaded, a manifest (sideloaded articles may lack one), and parsed. For
					// example, an installed but unparsed article is not ready.
					if (!isInstalled || (manifest == null && !_article.isSideloaded())
							|| !_article.isParsed())
					{
						isReadyForController = false;
					}

					if (isReadyForController && !_preventContentLoading)
					{
						// shared resources are also set by the download handler, so guard them
						synchronized (this)
						{
							// If the download handler already filled the list, it is reused as is.
							// Sideloaded articles get an empty list and need no lookup.
							if (_sharedResources == null)
							{
								if (_article.isSideloaded())
								{
									_sharedResources = new ArrayList<>();
								}
								else
								{
									_sharedResources =
											_sharedResourceUtils.getInstalledSharedResources(manifest,
											this, isOnline, _purgeManager);

									// A null result means the shared resources are not all
									// installed. The article is then treated as not installed, so
									// the splash screen is shown and a download is requested
									// below.
									if (_sharedResources == null)
									{
										isReadyForController = false;
										isInstalled = false;
									}
								}
							}
						}

						if (isReadyForController)
						{
							//create model and controller
							DynamicContentContext contentContext =
									new DynamicContentContext(_collectionElement, _article,
									_sharedResources);
							_contentController = _controllerFactory.
									createArticleContentViewController(_collectionContext,
									contentContext, _distanceFromFocusElement, _visibleToUser);

							if (_contentController instanceof HtmlArticleContentViewController)
							{
								// showSplashScreen(false) is called here only when the factory
								// returned an HtmlArticleContentViewController.
								showSplashScreen(false);
							}
							
							_contentController.
									addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
							// The handler is called with the current readiness right after
							// subscribing, so a controller that is already ready is not missed.
							_articleContentReadyToDisplayHandler.
									onDispatch(_contentController.isReadyToDisplay());

							_contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
							// Index 0 places the content behind the views already in the article
							// view, such as the splash screen.
							_articleView.addView(_contentController.getView(), 0);

							displayUpdated = true;
							// Listeners get the finished-layout signal from a later UI-thread
							// post, not during this call.
							_threadUtils.postOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									_finishedLayoutSignal.dispatch(ArticleViewController.this);
								}
							}, 0, true);
						}
					}

					if (!isReadyForController)
					{
						// The splash screen is shown only when installation is missing. An
						// installed but unparsed article keeps its current view while parsing
						// runs.
						if (!isInstalled)
						{
							showSplashScreen(true);
						}
						downloadAndParseArticle();
					}
				}
				else
				{
					// The metering dwell registration is dropped whenever the paywall is shown.
					showPaywall();
					_collectionContext.getMeteringDwellManager().
							unregisterDisplayedElement(_collectionElement);
				}
			}
		}

		return displayUpdated;
	}
	
	//--------------------------------------------------------------------------------------------
	private void downloadAndParseArticle()
	{
		// Does nothing while content loading is prevented. setPreventContentLoading posts a new
		// display pass when that is lifted.
		if (!_preventContentLoading)
		{
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s",
					DpsLog.getName(_article));
			if (MainApplication.isPerformance())
			{
				final String name = "Article download for " + DpsLog.getName(_article) +
						PerformanceLogger.ENTITY_ID + _article.getEntityId();
				// Paired with the endTimeStamp calls in the download handler, which build the same
				// name for both COMPLETED and FAILED.
				PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", name);
			}

			synchronized (this)
			{
				// Only one download request is kept. Repeated display passes reuse the outstanding
				// one.
				if (_downloadAndParseOperation == null)
				{
					_downloadAndParseOperation = (OperationBucket)
							_collectionContext.getCollectionDownloadManager().
									requestArticleDownload(_collectionContext.getCollection(),
									_collectionElement, _article,
									getViewableElementIndex(), false);
					_collectionContext.getMeteringDwellManager().
							unregisterDisplayedElement(_collectionElement);
					if (getSplashScreenView() != null)
					{
						getSplashScreenView().setOperation(_downloadAndParseOperation,
								_splashScreenDownloadingTextMap);
					}
					_downloadAndParseOperation.getRemovedSignal().
							add(_downloadAndParseRemovedHandler);
					// Calling the handler at once covers a request that is already finished when
					// returned. If it is still running, the state matches neither COMPLETED nor
					// FAILED and isDone is false, so nothing changes.
					_downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void cancelDownloadAndParse()
	{
		synchronized (this)
		{
			if (_downloadAndParseOperation != null)
			{
				// Unsubscribes before cancelling, so cancellation does not run the removed
				// handler, which would post a display pass and call onFinishedDownloading.
				_downloadAndParseOperation.getRemovedSignal().
						remove(_downloadAndParseRemovedHandler);
				// Only unfinished requests are cancelled. Clearing the field lets a later
				// downloadAndParseArticle request again.
				if (!_downloadAndParseOperation.isDone())
				{
					_collectionContext.getCollectionDownloadManager().
							cancelDownloadRequest(_collectionElement);
				}
				_downloadAndParseOperation = null;
			}
		}
	}
	
	// Overridden methods - Lifecycle
	//--------------------------------------------------------------------------------------------
	@Override
	public void unloadController()
	{
		// Super runs first. Then the four subscriptions made in the constructor are removed, so no
		// further display passes are posted by those signals.
		super.unloadController();

		_article.getChangedSignal().remove(_articleChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);

		// cancel any active download that is no longer needed
		_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
		cancelDownloadAndParse();
		if (_contentController != null)
		{
			_contentController.unloadController();
		}
		// Releases the article's blocker and then each shared resource's blocker. The list is
		// nulled under the lock so the download handler cannot act on it concurrently.
		_purgeManager.unregisterPurgeBlocker(_article, this, false, true);
		
		synchronized (this)
		{
			if (_sharedResources != null)
			{
				for (SharedResource sharedResource : _sharedResources)
				{
					_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);		
				}
				_sharedResources = null;
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser)
	{
		super.setDistanceFromFocusCollectionElement(distance, visibleToUser);
		_distanceFromFocusElement = distance;
		_visibleToUser = visibleToUser;
		if (_contentController != null)
		{
			// Distance and visibility are also stored above, because they are passed into the
			// controller when it is created later.
			_contentController.setDistanceFromFocusArticle(distance, visibleToUser);
		}
		else
		{
			// no content yet - post an update of the display
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void setFragmentAdded(boolean fragmentAdded)
	{
		super.setFragmentAdded(fragmentAdded);
		if (_contentController != null)
		{
			_contentController.setFragmentAdded(fragmentAdded);
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	void updateFlattenedArticlePosition(int distanceFromCurrentEntity)
	{
		// A zero distance means this is the current entity, so nothing moves. Only HORIZONTAL
		// articles are positioned: a negative distance (e.g. -1, coming from before) selects LAST
		// and a positive one selects FIRST.
		if (distanceFromCurrentEntity != 0)
		{
			if (_article.getLayoutPolicy() == LayoutType.HORIZONTAL)
			{
				NavigationController navController = _collectionContext.getNavigationController();
				NavigationController.ArticleBoundary articleBoundary = 
						distanceFromCurrentEntity < 0 ? NavigationController.ArticleBoundary.LAST :
						NavigationController.ArticleBoundary.FIRST;
				navController.setArticlePosition(_collectionElement, articleBoundary);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	void setImmediateVisibility(boolean visibileToUser)
	{
		super.setImmediateVisibility(visibileToUser);
		// Forwards only on an actual change, so repeated calls with the same value do not reach
		// the content controller.
		if (_visibleToUser != visibileToUser)
		{
			_visibleToUser = visibileToUser;
			if (_contentController != null)
			{
				_contentController.setImmediateVisibility(visibileToUser);
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	void onLifecycleUpdateStarting()
	{
		if (_contentController != null)
		{
			_contentController.onLifecycleUpdateStarting();
		}
	}
	
	// Overridden methods - Memory Manager
	//--------------------------------------------------------------------------------------------
	// delegate to the content controller, or consume the space
	//--------------------------------------------------------------------------------------------
	@Override
	void updateWindowSize(WindowSize windowSize)
	{
		// With no controller there is only the splash view, which takes a full vertical slice of
		// the window.
		if (_contentController == null)
		{
			// just a splash screen view - consume the vertical height
			windowSize.consumeVerticalSlice();
		}
		else
		{
			_contentController.updateWindowSize(windowSize);
		}
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	boolean addMemoryEstimate(WindowLocation location)
	{
		// With no controller nothing is estimated, and true is returned.
		return
				_contentController == null ? true : _contentController.addMemoryEstimate(location);
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
	{
		if (_contentController != null)
		{
			_contentController.setContentLifecycle(location, state);
		}
	}
	
	// Overridden methods - Peekaboo Manager
	//--------------------------------------------------------------------------------------------
	@Override
	boolean hasFinishedDownloading()
	{
		// if content controller is null, ie. there is only a SplashScreenView, not a controller
		// for content inside an article, then it has not finished downloading.
		return _contentController != null;
	}

	//--------------------------------------------------------------------------------------------
	@Override
	boolean hasFinishedLoading()
	{
		// The ready flag is set by the ready-to-display handler and cleared when previews are
		// depleted.
		return _collectionElement != null && _collectionElement.isReady();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	void setPreventContentLoading(boolean preventContentLoading)
	{
		boolean oldPreventContentLoading = _preventContentLoading;
		super.setPreventContentLoading(preventContentLoading);
		// Only the change from true to false triggers a display pass. Setting it to true does not
		// tear down existing content.
		if (oldPreventContentLoading && !preventContentLoading)
		{
			// when prevent loading switches back to false -
			// update the display
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
		}
	}


	// Overridden methods - other
	//--------------------------------------------------------------------------------------------
	@Override
	protected String getSplashScreenTitle()
	{
		return _article.getTitle();
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected String getPaywallTitle()
	{
		return _article.getTitle();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected String getAuthor() 
	{
		return _article.getAuthor();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void setArticleScaleToDefault() 
	{
		if (_contentController != null)
		{
			_contentController.setContentScaleToDefault();
		}
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	public EntityView getView()
	{
		return _articleView;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		if (_contentController != null)
		{
			// Creates a bundle when super returns none, so the content state can still be stored
			// under "content_controller_state".
			if (bundle == null)
			{
				bundle = new Bundle();
			}
			Bundle contentBundle = _contentController.onSaveInstanceState();
			bundle.putBundle("content_controller_state", contentBundle);
		}

		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState(%x)",
				hashCode(), bundle != null ? bundle.hashCode() : 0);

		return bundle;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);

		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
				"ArticleViewController(%x).onRestoreInstanceState(%x)",
				hashCode(), inState != null ? inState.hashCode() : 0);

		// Content state is restored only if a controller already exists at this point. Otherwise
		// the saved content bundle is not used.
		if (_contentController != null && inState != null)
		{
			_contentController.onRestoreInstanceState(inState.getBundle("content_controller_state"));
		}
	}


	// Signal Handlers/Delegates etc.
	//--------------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler =
			new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(final Operation<OperationProgress> operation)
		{
			OperationState state = operation.getState();

			if (state == OperationState.COMPLETED)
			{
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());

				// Cleared before posting, so the next display pass skips the update branch unless
				// the article is still a shell.
				_needsArticleUpdate = false;
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			}
			else if (state == OperationState.FAILED)
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (getSplashScreenView() != null)
						{
							getSplashScreenView().setThrowable(operation.getThrowable());
						}
					}
				});
			}
			
			synchronized (ArticleViewController.this)
			{
				// The field is cleared only once the operation is done, which frees
				// updateArticleDisplay to start another update if one is needed later.
				if (_articleUpdateOperation != null && _articleUpdateOperation.isDone())
				{
					_articleUpdateOperation.getRemovedSignal().
							remove(_articleUpdateRemovedHandler);
					_articleUpdateOperation = null;
				}
			}
		}
	};

	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler =
			new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(final Operation<OperationProgress> operation)
		{
			OperationState state = operation.getState();

			// On completion the bucket's shared resources are adopted and a display pass is
			// posted. A destroyed controller skips both.
			if (state == OperationState.COMPLETED)
			{
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s",
						DpsLog.getName(_article));
				DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,
						"Article (%s) is parsed and installed.", _article.getId());
				if (MainApplication.isPerformance())
				{
					final String name = "Article download for " + DpsLog.getName(_article) +
							PerformanceLogger.ENTITY_ID + _article.getEntityId();
					PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", name);
				}
				
				if (!_isDestroyed)
				{
					synchronized (ArticleViewController.this)
					{
						// Fills the list only if updateArticleDisplay has not already set it. Each
						// adopted resource gets a purge blocker, released in unloadController.
						if (_sharedResources == null)
						{
							_sharedResources = new ArrayList<>();
							
							//list of shared resources
							Map<String, SharedResource> resources = 
									((DynamicContentDownloadAndParseOperationBucket)operation).
									getSharedResources();
							
							for (SharedResource sharedResource : resources.values())
							{
								_sharedResources.add(sharedResource);
								_purgeManager.registerPurgeBlocker(sharedResource,
										ArticleViewController.this, false);
							}
						}
						else
						{
							// unexpected: shared resources were already set
							DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER,
									"Shared resources were not null for article \"%s\"",
									_article.getId());
						}
					}
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				}
			}
			else if (state == OperationState.FAILED)
			{
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s",
						DpsLog.getName(_article));
				if (MainApplication.isPerformance())
				{
					final String name = "Article download for " + DpsLog.getName(_article) +
							PerformanceLogger.ENTITY_ID + _article.getEntityId();
					PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", name);
				}
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (getSplashScreenView() != null)
						{
							getSplashScreenView().setThrowable(operation.getThrowable());
						}
					}
				});
			}
			
			// onFinishedDownloading is called after the lock is released, and only by the call
			// that cleared the finished operation.
			boolean callOnFinishedDownloading = false;
			synchronized (ArticleViewController.this)
			{
				if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone())
				{
					callOnFinishedDownloading = true;
					_downloadAndParseOperation.getRemovedSignal().
							remove(_downloadAndParseRemovedHandler);
					_downloadAndParseOperation = null;
				}
			}
			if (callOnFinishedDownloading)
			{
				onFinishedDownloading();
			}
		}
	};
	
	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler =
			new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch(final Boolean readyToDisplay)
		{
			_threadUtils.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The handler acts when content is ready, or when there is no splash
						// screen to wait behind. Otherwise it waits for a later dispatch.
						if (readyToDisplay || getSplashScreenView() == null)
						{
							getCollectionElement().setReady(true);
							DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s",
									_article.getTitle());
							if (MainApplication.isPerformance())
							{
								final String name = "Render of " + DpsLog.getName(_article) +
										PerformanceLogger.ENTITY_ID + _article.getEntityId();
								PerformanceLogger.timeStamp("ARTICLE_RENDER", name);
							}
							hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);

							_collectionContext.getMeteringDwellManager().
									registerDisplayedElement(_collectionElement);
							// Unsubscribes so the ready path runs once per controller.
							// onFinishedLoading follows after the element is marked ready.
							_contentController.removeReadyToDisplayHandler(
									_articleContentReadyToDisplayHandler);
							onFinishedLoading();
						}
					}
				});
		}
	};
	
	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
			new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> data) 
		{
			// Only an "accessState" change posts a display pass, one post per matching entry in
			// the list.
			for (PropertyChange<Article> change : data)
			{
				if ("accessState".equals(
						change.getPropertyName()))
				{
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				}
			}
		}
	};
	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> 
	_authenticationChangedHandler =
		new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) 
		{
			for (PropertyChange<AuthenticationModel> change : data)
			{
				// A sign-in change refreshes the metrics. An update is forced only when the user
				// is now signed in and the article is not FREE.
				if ("isSignedIn".equals(change.getPropertyName()))
				{
					_collectionEvents.updateMetrics(_collectionContext.getCollection());
					if (_authenticationModel.isSignedIn()
							&& _article.getAccessState() != AccessState.FREE)
					{
						_needsArticleUpdate = true;
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
					}
				}
				else if ("hasAuthentication".equals(change.getPropertyName()))
				{
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				}
			}
		}
	};

	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<List<String>>
			_entitlementsChangedHandler =
			new Signal.Handler<List<String>>()
			{
				@Override
				public void onDispatch(List<String> data)
				{
					// Copies the article's product ids and adds the collection's, so a change to
					// either triggers an update. For example, changed ["a"], article ["b"] and
					// collection ["a"] overlap, so the article is updated.
					List<String> articleProductIds = new ArrayList<>(_article.getProductIds());
					articleProductIds.addAll(_collectionElement.getCollection().getProductIds());
					if (!Collections.disjoint(data, articleProductIds))
					{
						_needsArticleUpdate = true;
						_collectionEvents.updateMetrics(_collectionContext.getCollection());
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
					}
				}
			};

	//--------------------------------------------------------------------------------------------
	private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>()
	{
		// When previews run out and this article can no longer be previewed, the content is torn
		// down and _contentController returns to null. A display pass is then posted.
		@Override
		public void onDispatch(final Boolean previewsDepleted)
		{
			_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (previewsDepleted)
						{
							// Content is torn down only when previews ran out and this article can
							// no longer be previewed. A controller is also needed.
							if (!_article.canPreview())
							{
								cancelDownloadAndParse();
								if (_contentController != null)
								{
									final View contentView = _contentController.getView();
									_articleView.removeView(contentView);
									_collectionContext.getMeteringDwellManager().
											unregisterDisplayedElement(_collectionElement);
									// The element is marked not ready so hasFinishedLoading turns
									// false until new content is ready.
									if (_collectionElement != null)
									{
										_collectionElement.setReady(false);
									}
									_contentController.unloadController();

									_contentController = null;
									// The memory manager is told right away because the controller
									// that held memory is gone. The posted pass then decides on a
									// paywall or a new download.
									_memoryManager.onLifecycleWindowsInvalidated();
									_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
								}
							}
						}
					}
				});
		}
	};

	//--------------------------------------------------------------------------------------------
	private final Runnable _updateArticleContentRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The memory manager's windows are invalidated only when this pass created a new
			// content controller.
			if (updateArticleDisplay())
			{
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		}
	};
	//--------------------------------------------------------------------------------------------
}
