/*
 * Shows one HTML article inside a collection view and ties its web content to the collection's
 * lifecycle and analytics signals. The constructor runs injection, derives the content URI, builds
 * a container view and subscribes handlers to three signals: fragment started, collection element
 * changed and named anchor changed. The HTML content view is created lazily by the first
 * setContentLifecycle call with any state other than EXIT_FAR, and each later state is forwarded
 * to its lifecycle delegate. EXIT_FAR or unloadController releases the web view and unsubscribes
 * the handlers. Collection-open and article-view events are tracked whenever the distance from the
 * focused article becomes zero.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.ContentFactory;
import com.albevio.dexter.android.walsworth.content.HtmlAssetView;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.ChangeSignalMessage;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

/**
 * ViewController for an HTML DynamicContent.
 */
public class HtmlArticleContentViewController extends AbstractArticleContentViewController
    implements DpsAbstractWebView.ScrollListener
{
    /**
     * Filled by the application-graph injection in the constructor; null before that call returns.
     */
    @Inject
    ContentFactory _contentFactory;
    /**
     * Must be injected before the constructor derives _webViewUri, which is why injection runs
     * right after super.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;

    /**
     * Zero means this article is the focused one, and onFocus fires on each change to zero. The
     * constructor always overwrites the starting MAX_VALUE.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;
    /**
     * Null until setContentLifecycle first creates it, and null again after unloadController, so
     * every handler checks it before use.
     */
    private HtmlAssetView _htmlAssetView = null;
    
    private final DynamicContentContext _contentContext;
    private final Uri _webViewUri;
    private final HtmlAssetViewContainer _webViewContainer;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final Signal.Handler<Void> _fragmentStartedHandler;
    
    /**
     * Acts only when the sender is an Article and the content view exists; getAndResetNamedAnchor
     * consumes the anchor, so a later dispatch does not repeat the jump.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<String> message)
        {
            Object obj = message.getSender();
            if (obj instanceof Article && _htmlAssetView != null)
            {
                String namedAnchor = ((Article) obj).getAndResetNamedAnchor();
                _htmlAssetView.navToNamedAnchor(namedAnchor);
            }
						
        }
    };
    
    /**
     * Marks the controller ready only at the FULL ready state, then restores the saved scroll. It
     * is also called directly right after registration, so content that was already FULL is
     * handled too.
     */
    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() 
    {
        @Override
        public void onDispatch(IContent data)
        {
            // track when html is ready
            if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) 
            {
                setReadyToDisplay(true);
	            if (_htmlAssetView != null)
	            {
	                _htmlAssetView.scrollToLastSavedPosition();
	            }
            }
        }
        
    };

    /**
     * Reacts only to "scrollPosition" changes on this article's collection element; every other
     * property in the batch is ignored.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() 
    {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes)
        {
            for (PropertyChange<CollectionElement> change : changes) 
            {
            	String property = change.getPropertyName();
            	if ("scrollPosition".equals(property)) 
	            {
	            	// handle case where collection element's scroll position has changed
	            	// elsewhere (e.g., via related content or favorites)
	            	NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
	            	// Skips changes that this controller's own content view made, so its own
	            	// scrolling does not send it back to the saved position.
	            	if ((desc.caller != _htmlAssetView && _htmlAssetView != null)) 
	            	{
	            		_htmlAssetView.scrollToLastSavedPosition();
	            	}
            	}
            }
        }
    };
    
	public HtmlArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, int distanceFromFocusArticle, 
			SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) 
	{
		super(collectionContext, signalFactory);
		
		// Injection has to run before the next lines, because _articleViewUtils is read to build
		// _webViewUri.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_contentContext = contentContext;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
		_webViewContainer= new HtmlAssetViewContainer(collectionContext.getActivity());
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		
		// Reads _distanceFromFocusArticle at dispatch time, so a fragment restart re-tracks the
		// view only if this article is focused at that moment.
		_fragmentStartedHandler = new Signal.Handler<Void>() {

			@Override
			public void onDispatch(Void data) 
			{
				if (_distanceFromFocusArticle == 0)
				{
					onFocus();
				}
			}
		};
		
		// All three subscriptions are removed again in unloadController.
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
		_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
		_contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
		
		// if quick paged directly to article
		if (_distanceFromFocusArticle == 0)
		{
			onFocus();
		}
	}

	@Override
	public View getView() 
	{
		return _webViewContainer;
	}

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
    {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        // When _articleViewUtils flags the content this way, the container fills its parent and
        // maxDimensions is ignored. Otherwise a null maxDimensions leaves the layout params
        // unchanged.
        if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent())) 
        {
        	// Assume fill screen instead of render doc at actual dimensions
    		_webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else if (maxDimensions != null)
        {
	        // Scale webView layout and maintain document aspect ratio
	        Dimension articleDimensions = ((Article)_contentContext.getDynamicContent()).getDimensions();
	        float widthScale = (float)maxDimensions.width / articleDimensions.width; 
	        float heightScale = (float)maxDimensions.height / articleDimensions.height;
	        // Taking the smaller scale keeps the article inside both bounds. For example, max
	        // 1080x1920 and an article of 768x1024 give scales of 1.40625 and 1.875, so the layout
	        // becomes 1080x1440.
	        float scale = Math.min(widthScale, heightScale);
	        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(articleDimensions.width * scale), (int)(articleDimensions.height * scale));
	        _webViewContainer.setLayoutParams(params);
        }

    }
  
	@Override
	public void unloadController() 
	{
		// Persists the element's state before any teardown, even when no content view was ever
		// created.
		_contentContext.getCollectionElement().backgroundPersist();
		if (_htmlAssetView != null)
		{
		    // The scroll listener is removed and the delegate is told EXIT_FAR before the web view
		    // is released, so no callback reaches a released view.
		    _htmlAssetView.removeScrollListener(this);
			_htmlAssetView.getLifecycleDelegate().onExitFar();
			_htmlAssetView.releaseWebView();
			_htmlAssetView = null;
		    _webViewContainer.removeAllViews();
		}
		// Runs whether or not the view existed. This keeps the signals from holding the controller
		// after it is unloaded.
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		_contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
		_contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	@Override
	public void setImmediateVisibility(boolean visibleToUser) 
	{
		// not used
	}
	
	@Override
	public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
	{
		// A move from 0 to 2 persists the element, a move from 1 to 0 calls onFocus, and a move
		// from 0 to 0 does neither. The new distance is stored only after the comparison.
		if (_distanceFromFocusArticle == 0 && distance != 0)
		{
			_contentContext.getCollectionElement().backgroundPersist();
		}
		else if(_distanceFromFocusArticle != distance && distance == 0)
		{
			onFocus();
		}

		_distanceFromFocusArticle = distance;
		_visibleToUser = visibleToUser;
	}

	@Override
	public void setFragmentAdded(boolean isFragmentAdded) 
	{
		// Checked before super stores the new value, so _isFragmentAdded still holds the old
		// state. Disappear is dispatched only for a visible, fully loaded view whose fragment goes
		// from added to removed.
		if (_isFragmentAdded && !isFragmentAdded && _visibleToUser) 
		{
			if (_htmlAssetView != null && _htmlAssetView.hasLoadCompleted())
			{
				_htmlAssetView.dispatchOnDisappear();
			}
		}
		
		super.setFragmentAdded(isFragmentAdded);
	}

	// track the parent collection open and the article view
	private void onFocus()
	{
		// Collection open is tracked only when a parent element exists, but the article view is
		// tracked every time.
		CollectionElement parentCE = _collectionContext.getCollectionElement();
		if (parentCE != null)
		{
			_collectionEvents.trackOpen(parentCE, _collectionContext);
		}
		_articleEvents.trackView(_contentContext.getCollectionElement());
	}

	@Override
	public void onLifecycleUpdateStarting() 
	{
		// not used
	}
	
	@Override
	public boolean addMemoryEstimate(WindowLocation location) 
	{
		// Always reports true without adding any estimate.
		return true;
	}

	@Override
	public void updateWindowSize(WindowSize maxSize) 
	{
		maxSize.consumeCenterLocation();
	}
	  
	@Override
	public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) 
	{
		// After EXIT_FAR unloads everything, a later non-EXIT_FAR state creates a fresh content
		// view, because _htmlAssetView is null again.
		if (state == IContentLifecycle.LifecycleState.EXIT_FAR) 
		{
			unloadController();
		}
		else 
		{
			if (_htmlAssetView == null) 
			{
				// lazy configure content...
				_htmlAssetView = _contentFactory.getContentForHtmlUri(_collectionContext, _contentContext, _webViewUri, ((Article)_contentContext.getDynamicContent()).isMigrated());
				// The cast assumes the content factory returns a view that is a WebView.
				WebView webView = (WebView)_htmlAssetView.getView();
				if (!_contentContext.isWebViewCachingEnabled())
				{
					webView.clearCache(true);
				}
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				_htmlAssetView.addScrollListener(this);
				_webViewContainer.addView(webView);
				_htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
				// Covers content that was already ready before the handler was registered, since
				// registration alone would not trigger it.
				_readyHandler.onDispatch(_htmlAssetView);
			}
	
			// EXIT_FAR has already been handled above, so any state not listed here throws.
			switch (state) 
			{
				case IN_VIEW:
					_htmlAssetView.getLifecycleDelegate().onInView();
					break;
				case NEAR:
					_htmlAssetView.getLifecycleDelegate().onNear(0, location);
					break;
				case FAR:
					_htmlAssetView.getLifecycleDelegate().onFar(0, location);
					break;
				case OUTSIDE:
				    _htmlAssetView.getLifecycleDelegate().onOutside();
				    break;
				default:
					throw new IllegalStateException("Unhandled lifecycle state: " + state);
			}
		}
	}

	@Override
	public void setContentScaleToDefault() 
	{
		// not used
	}
	
    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction yDirection)
    {
        // Only vertical scroll ends are tracked; every other direction is ignored.
        if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) 
        {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }
	
	@Override
	public Bundle onSaveInstanceState() 
	{
	    // super may return null; a new bundle is created only when there is content state to save.
	    Bundle savedState = super.onSaveInstanceState();
	    if (_htmlAssetView != null) 
	    {
	        if (savedState == null) 
	        {
	            savedState = new Bundle();
	        }
	        _htmlAssetView.saveState(savedState);
	    }
	    
	    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)", this.hashCode(), savedState != null ? savedState.hashCode() : 0);
	    
	    return savedState;
	}
	  
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)", this.hashCode(), savedInstanceState  != null ? savedInstanceState.hashCode() : 0);
	    
	    // Saved state is applied only to an existing content view; a restore that arrives before
	    // lazy creation is not kept.
	    if (_htmlAssetView != null && savedInstanceState != null) 
	    {
	        _htmlAssetView.restoreState(savedInstanceState);
	    }
	}

	/**
	 * Sizes itself exactly to the sizes it is offered and lays every child that is not GONE over
	 * its whole area.
	 */
	private static class HtmlAssetViewContainer extends ViewGroup
	{
			public HtmlAssetViewContainer(Activity activity)
			{
				super(activity);
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int height = MeasureSpec.getSize(heightMeasureSpec);

				setMeasuredDimension(width, height);

				// Make sure to measure child immediately
				for (int i=0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					// Children are measured AT_MOST the container size, but onLayout then
					// stretches each visible child to the container's full width and height.
					child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
				}
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				final int w = getWidth();
				final int h = getHeight();

				for (int i=0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					if (child.getVisibility() != View.GONE)
					{
						child.layout(0, 0, w, h);
					}
				}
			}

		}
}
