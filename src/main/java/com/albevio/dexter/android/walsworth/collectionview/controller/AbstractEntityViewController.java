package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.browseview.view.UpdatePill;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallView;
import com.albevio.dexter.android.walsworth.collectionview.view.EntityView;
import com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Controller of one entity (an article or a collection's browse page) shown as a page of a
 * CollectionView. It owns the entity's view and the views laid over it: the splash screen while
 * content downloads, the paywall when the entity may not be shown, and the update pill when a
 * newer version can be applied. The CollectionViewController creates it for a viewable index,
 * tells it its distance from the focus element, and drives its memory and lifecycle passes.
 */
public abstract class AbstractEntityViewController {

	@Inject
	AuthenticationModel _authenticationModel;

	protected final CollectionContext _collectionContext;
	protected final CollectionElement _collectionElement;
	protected final ViewFactory _viewFactory;
	protected final BackgroundExecutor _backgroundExecutor;
	protected final ThreadUtils _threadUtils;
	protected final DeviceUtils _deviceUtils;
	protected final SignalFactory _signalFactory;

	/** Dispatched (on the main thread) once the entity's view has laid out its content. */
	protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;
	private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
	private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;

	protected volatile boolean _preventContentLoading;
	protected volatile boolean _isDestroyed = false;
	protected Dimension _maxDimension = null;
	protected UpdatePill _updatePill = null;

	private ContentElement<?> _contentElement;
	private int _viewableElementIndex;
	private int _distanceFromFocus;
	private boolean _visibleToUser = false;
	private boolean _fragmentAdded = false;
	private SplashScreenView _splashScreenView = null;
	private PaywallView _paywallView = null;

	/**
	 * Registered by subclasses showing a top-level element: a newer publication can be applied
	 * through the update pill.
	 */
	protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
			new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
				@Override
				public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> changes) {
					for (PropertyChange<UnversionedReference<Publication>> change : changes) {
						if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
							updateUpdatePill();
							return;
						}
					}
				}
			};

	/**
	 * Registered by subclasses showing a top-level element: a newer top-level collection can be
	 * applied through the update pill.
	 */
	protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
			new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
				@Override
				public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
					for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
						if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
							updateUpdatePill();
							return;
						}
					}
				}
			};

	protected AbstractEntityViewController(CollectionContext collectionContext, CollectionElement collectionElement,
			ContentElement<?> contentElement, int distanceFromFocusElement, int viewableElementIndex,
			boolean preventContentLoading, ViewFactory viewFactory, BackgroundExecutor backgroundExecutor,
			ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory signalFactory) {
		_collectionContext = collectionContext;
		_collectionElement = collectionElement;
		_contentElement = contentElement;
		_distanceFromFocus = distanceFromFocusElement;
		_viewableElementIndex = viewableElementIndex;
		_preventContentLoading = preventContentLoading;
		_viewFactory = viewFactory;
		_backgroundExecutor = backgroundExecutor;
		_threadUtils = threadUtils;
		_deviceUtils = deviceUtils;
		_signalFactory = signalFactory;
		_finishedLayoutSignal = signalFactory.createSignal();
		_finishedDownloadingSignal = signalFactory.createSignal();
		_finishedLoadingSignal = signalFactory.createSignal();
	}

	// Accessors
	//----------------------------------------------------------------------------------------------

	public abstract EntityView getView();

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public int getViewableElementIndex() {
		return _viewableElementIndex;
	}

	void setViewableElementIndex(int viewableElementIndex) {
		_viewableElementIndex = viewableElementIndex;
	}

	public int getDistanceFromFocusElement() {
		return _distanceFromFocus;
	}

	/**
	 * @return true while this is the focus element of a fragment on screen
	 */
	public boolean isVisible() {
		return _distanceFromFocus == 0 && _fragmentAdded && !_isDestroyed;
	}

	public boolean isDestroyed() {
		return _isDestroyed;
	}

	public Signal<AbstractEntityViewController> getFinishedLayoutSignal() {
		return _finishedLayoutSignal;
	}

	public Signal<AbstractEntityViewController> getFinishedDownloadingSignal() {
		return _finishedDownloadingSignal;
	}

	public Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
		return _finishedLoadingSignal;
	}

	protected SplashScreenView getSplashScreenView() {
		return _splashScreenView;
	}

	/**
	 * Sets the content the splash screen and paywall describe (its title and thumbnail).
	 */
	protected void setContentElement(ContentElement<?> contentElement) {
		_contentElement = contentElement;
		if (_splashScreenView != null) {
			_splashScreenView.setContentElement(contentElement);
			String title = getSplashScreenTitle();
			if (title != null) {
				_splashScreenView.setTitle(title);
			}
		}
	}

	protected String getSplashScreenTitle() {
		return _contentElement != null ? _contentElement.getTitle() : null;
	}

	protected String getPaywallTitle() {
		return getSplashScreenTitle();
	}

	protected String getAuthor() {
		return _contentElement != null ? _contentElement.getAuthor() : null;
	}

	// Splash screen, paywall, update pill (main thread)
	//----------------------------------------------------------------------------------------------

	/**
	 * Shows the splash screen over the entity's view, creating it on first use.
	 *
	 * @param fadeIn fade the splash screen in rather than showing it at once
	 */
	protected void showSplashScreen(boolean fadeIn) {
		if (_isDestroyed) {
			return;
		}
		EntityView view = getView();
		if (_splashScreenView == null) {
			_splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), view);
			_splashScreenView.setContentElement(_contentElement);
			String title = getSplashScreenTitle();
			if (title != null) {
				_splashScreenView.setTitle(title);
			}
		}
		if (_splashScreenView.getParent() == null) {
			view.addView(_splashScreenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		_splashScreenView.bringToFront();
		if (_splashScreenView.getVisibility() != View.VISIBLE) {
			_splashScreenView.setVisibility(View.VISIBLE);
			if (fadeIn) {
				_splashScreenView.setAlpha(0f);
				_splashScreenView.animate().alpha(1f).setDuration(150L).start();
			} else {
				_splashScreenView.setAlpha(1f);
			}
		}
	}

	/**
	 * Hides the splash screen with the given animation; the view is kept for later use.
	 */
	protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
		if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
			_splashScreenView.setOperation(null, null);
			_splashScreenView.animate(animationType);
		}
	}

	/**
	 * Lays the paywall over the entity's view.
	 */
	protected void showPaywall() {
		if (_isDestroyed) {
			return;
		}
		if (_paywallView == null) {
			EntityView view = getView();
			Collection parentCollection = _collectionElement.getCollection() != null
					? _collectionElement.getCollection() : _collectionContext.getCollection();
			ContentElement<?> entity = _contentElement != null ? _contentElement : _collectionElement.getContentElement();
			_paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), view, parentCollection, entity);
			_paywallView.setContentDescription(getPaywallTitle());
			view.addView(_paywallView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		_paywallView.bringToFront();
		if (_updatePill != null) {
			_updatePill.bringToFront();
		}
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) showPaywall", getClass().getSimpleName(), hashCode());
	}

	protected void hidePaywall() {
		if (_paywallView != null) {
			getView().removeView(_paywallView);
			_paywallView = null;
		}
	}

	/**
	 * True when a newer version of what this controller shows can be applied. Here: a newer
	 * publication or top-level collection, for the top-level element.
	 */
	protected boolean hasAppliableUpdate() {
		if (!_collectionContext.isTopLevelElement()) {
			return false;
		}
		UnversionedReference<Publication> publication = _collectionContext.getPublication();
		CollectionElement drawerElement = _collectionContext.getDrawerCollectionElement();
		return (publication != null && publication.canUpdate()) || (drawerElement != null && drawerElement.canUpdate());
	}

	protected boolean needsUpdatePill() {
		return hasAppliableUpdate();
	}

	/**
	 * Shows or hides the update pill to match needsUpdatePill(); may be called from any thread.
	 */
	public void updateUpdatePill() {
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_isDestroyed) {
					return;
				}
				boolean needsPill = needsUpdatePill();
				if (needsPill && _updatePill == null) {
					EntityView view = getView();
					_updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), view);
					_updatePill.setViewController(AbstractEntityViewController.this);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, _updatePill.getLayoutParams() != null
							? _updatePill.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT,
							Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					params.topMargin = _deviceUtils.getActionBarHeight(_collectionContext.getActivity())
							+ _deviceUtils.getStatusBarHeight();
					view.addView(_updatePill, params);
				}
				if (_updatePill != null) {
					_updatePill.setVisibility(needsPill ? View.VISIBLE : View.GONE);
					if (needsPill) {
						_updatePill.bringToFront();
					}
				}
			}
		});
	}

	/**
	 * Applies the pending publication or top-level collection update and hides the pill.
	 */
	public void onUpdatePillTapped(UpdatePill pill) {
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) update pill tapped", getClass().getSimpleName(), hashCode());
		if (_collectionContext.isTopLevelElement()) {
			UnversionedReference<Publication> publication = _collectionContext.getPublication();
			if (publication != null && publication.canUpdate()) {
				publication.update(true);
			}
			CollectionElement drawerElement = _collectionContext.getDrawerCollectionElement();
			if (drawerElement != null && drawerElement.canUpdate()) {
				drawerElement.getUnversionedReference().update(true);
			}
		}
		updateUpdatePill();
	}

	// Lifecycle
	//----------------------------------------------------------------------------------------------

	public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
		if (maxDimension != null) {
			_maxDimension = maxDimension;
		}
		_viewableElementIndex = viewableElementIndex;
	}

	void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {
		_distanceFromFocus = distance;
		_visibleToUser = visibleToUser;
	}

	void setImmediateVisibility(boolean visibleToUser) {
		_visibleToUser = visibleToUser;
	}

	public boolean isVisibleToUser() {
		return _visibleToUser;
	}

	public void setFragmentAdded(boolean fragmentAdded) {
		_fragmentAdded = fragmentAdded;
	}

	void setPreventContentLoading(boolean preventContentLoading) {
		_preventContentLoading = preventContentLoading;
	}

	/**
	 * Places this entity's pages next to the current focus entity: distance below zero means the
	 * entity lies before it. Nothing to do for single-page entities.
	 */
	void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
	}

	public void setArticleScaleToDefault() {
	}

	/** Called before each lifecycle pass. */
	void onLifecycleUpdateStarting() {
	}

	/**
	 * Consumes the window locations this entity fills; by default its center location.
	 */
	void updateWindowSize(WindowSize windowSize) {
		windowSize.consumeCenterLocation();
	}

	/**
	 * Adds this entity's memory estimate for the location; false if memory does not allow it.
	 */
	boolean addMemoryEstimate(WindowLocation location) {
		return true;
	}

	abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

	abstract boolean hasFinishedDownloading();

	abstract boolean hasFinishedLoading();

	protected void onFinishedDownloading() {
		_finishedDownloadingSignal.dispatch(this);
	}

	protected void onFinishedLoading() {
		_finishedLoadingSignal.dispatch(this);
	}

	public Bundle onSaveInstanceState() {
		return null;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Releases the controller; its view is no longer shown.
	 */
	public void unloadController() {
		_isDestroyed = true;
		if (_splashScreenView != null) {
			_splashScreenView.setOperation(null, null);
		}
		hidePaywall();
		_finishedLayoutSignal.removeAll();
		_finishedDownloadingSignal.removeAll();
		_finishedLoadingSignal.removeAll();
	}
}
