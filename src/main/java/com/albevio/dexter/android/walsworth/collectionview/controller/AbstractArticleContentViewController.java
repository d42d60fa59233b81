package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

/**
 * Base of the controllers that show the content of one article inside an ArticleViewController:
 * HTML, fixed layout and PDF fit-width. It holds what they share: the collection context, the
 * ready-to-display state and its signal, the visibility and fragment flags, the space the article
 * may use on screen, and the hooks for the memory manager's window and lifecycle passes.
 */
public abstract class AbstractArticleContentViewController
{
	/**
	 * The context of the collection that holds the article.
	 */
	protected final CollectionContext _collectionContext;

	/**
	 * True while the user can see this article.
	 */
	protected boolean _visibleToUser = false;

	/**
	 * True while the collection fragment is added to its activity.
	 */
	protected boolean _isFragmentAdded;

	/**
	 * The largest space the article may use on screen, null until the first call of
	 * setMaxDimensions.
	 */
	protected Dimension _maxDimensions = null;

	/**
	 * Index of the article among the elements that are on screen, -1 until set.
	 */
	protected int _viewableElementIndex = -1;

	private boolean _readyToDisplay = false;
	private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;

	/**
	 * @param collectionContext the context of the collection that holds the article
	 * @param signalFactory makes the ready-to-display signal
	 */
	public AbstractArticleContentViewController(CollectionContext collectionContext, SignalFactory signalFactory)
	{
		_collectionContext = collectionContext;
		_readyToDisplaySignal = signalFactory.createSignal();
		CollectionFragment fragment = (collectionContext != null) ? collectionContext.getFragment() : null;
		_isFragmentAdded = (fragment != null) && fragment.isAdded();
	}

	// Ready to display
	//----------------------------------------------------------------------------------------------

	/**
	 * @return true once the content has something to show, so the splash screen may go
	 */
	public boolean isReadyToDisplay()
	{
		return _readyToDisplay;
	}

	/**
	 * Sets the ready-to-display state. Handlers hear of changes only; setting the same value again
	 * dispatches nothing.
	 */
	protected void setReadyToDisplay(boolean readyToDisplay)
	{
		if (_readyToDisplay != readyToDisplay)
		{
			_readyToDisplay = readyToDisplay;
			DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).setReadyToDisplay(%b)", getClass().getSimpleName(), hashCode(), readyToDisplay);
			_readyToDisplaySignal.dispatch(readyToDisplay);
		}
	}

	/**
	 * The signal keeps its handlers weakly: the caller must hold a reference to the handler.
	 */
	public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler)
	{
		_readyToDisplaySignal.add(handler);
	}

	public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler)
	{
		_readyToDisplaySignal.remove(handler);
	}

	// Visibility and lifecycle
	//----------------------------------------------------------------------------------------------

	/**
	 * Specifies the largest space the article may use on screen.
	 * @param maxDimensions the space, or null if none is available
	 * @param viewableElementIndex index of the article among the elements on screen
	 */
	public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
	{
		_maxDimensions = maxDimensions;
		_viewableElementIndex = viewableElementIndex;
	}

	/**
	 * Tells the controller whether its collection fragment is added. Subclasses compare the new
	 * value with _isFragmentAdded before calling this.
	 */
	public void setFragmentAdded(boolean isFragmentAdded)
	{
		_isFragmentAdded = isFragmentAdded;
	}

	/**
	 * @return the view that shows the content
	 */
	public abstract View getView();

	/**
	 * Releases the content and the handlers before the controller is dropped.
	 */
	public abstract void unloadController();

	/**
	 * Tells the controller whether the user sees the article right now.
	 */
	public abstract void setImmediateVisibility(boolean visibleToUser);

	/**
	 * @param distance how many articles away from the focused one this is, 0 for the focused one
	 * @param visibleToUser whether the user sees the article
	 */
	public abstract void setDistanceFromFocusArticle(int distance, boolean visibleToUser);

	/**
	 * Called before each round of memory estimates and lifecycle changes.
	 */
	public abstract void onLifecycleUpdateStarting();

	/**
	 * Takes the window locations the content needs out of maxSize.
	 */
	public abstract void updateWindowSize(WindowSize maxSize);

	/**
	 * Adds the memory estimate of the content at a window location.
	 * @return false if the memory manager refused it
	 */
	public abstract boolean addMemoryEstimate(WindowLocation location);

	/**
	 * Moves the content at a window location to a lifecycle state.
	 */
	public abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

	/**
	 * Restores the default zoom of the content.
	 */
	public abstract void setContentScaleToDefault();

	// State
	//----------------------------------------------------------------------------------------------

	/**
	 * The base keeps nothing across instances: the scroll position lives on the collection element.
	 * @return the state to keep, or null if there is none
	 */
	public Bundle onSaveInstanceState()
	{
		return null;
	}

	/**
	 * @param savedInstanceState what onSaveInstanceState returned, may be null
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// nothing kept by the base
	}
}
