/*
 * One state of a multi-state overlay, as a ViewGroup that builds its child overlays lazily,
 * forwards lifecycle events to them, and lays them out scaled. The anonymous
 * ContentLifecycleDelegate creates the children through initializeChildOverlays on the first
 * onInView, onNear, onFar or onOutside, then relays each event to every child. Children carry two
 * visibility blockers: one keyed on this view, which mirrors this view's visibility, and one keyed
 * on the child list, which is lifted once the children are fully ready. Measure and layout
 * multiply each child's unscaled overlay bounds by _scalingFactor.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.ContentReadyHandler;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.IPlayableContent;
import com.albevio.dexter.android.walsworth.content.IScalableContent;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View for a specific state of a MultiStateOverlayView
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

  /**
   * Passed to onStateTransitionBegin by the owner of the states to choose focus, pause or unfocus.
   */
  enum ActiveStateChange {
    BECOME_ACTIVE,
    BECOME_INACTIVE,
    NONE;
  }

  /**
   * Handed to the factory for each child and pushed to every child added through addView.
   */
  private float _anchorScalingFactor = 1f;
  private float _scalingFactor = 1f;
  /**
   * Null until setScalingFactor or setViewportWhenScaled supplies a viewport, so children added
   * before then receive null.
   */
  private Rect _childViewport = null;

  /**
   * Makes child creation happen once, however many lifecycle events trigger it.
   */
  private boolean _isLoaded = false;
  /**
   * Both ready handlers are created only when at least one child was built.
   */
  private ContentReadyHandler _partialReadyHandler = null;
  private ContentReadyHandler _fullReadyHandler = null;

  private final CollectionContext _collectionContext;
  private final DynamicContentContext _contentContext;
  private final MultiStateOverlay.State _overlay;

  final OverlayFactory _overlayFactory;
  final ArticleViewUtils _articleViewUtils;
  final ThreadUtils _threadUtils;

  /**
   * Holds the same objects that initializeChildOverlays adds as ViewGroup children, in overlay
   * order, minus any the factory could not build.
   */
  private final List<IContent> _children;
  private final ContentLifecycleDelegate _lifecycleDelegate;

  StateView(final CollectionContext collectionContext, final DynamicContentContext contentContext, MultiStateOverlay.State overlay, float anchorScalingFactor, final IOverlayDataStore store,
      OverlayFactory overlayFactory, ArticleViewUtils folioViewUtils, ThreadUtils threadUtils, SignalFactory signalFactory) {
    super(collectionContext.getActivity());
    this._collectionContext = collectionContext;
    this._contentContext = contentContext;
    this._overlay = overlay;
    this._anchorScalingFactor = anchorScalingFactor;

    this._overlayFactory = overlayFactory;
    this._articleViewUtils = folioViewUtils;
    this._threadUtils = threadUtils;

    this._children = new ArrayList<IContent>();

    this._lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {

      @Override
      protected void setContentVisibility(Object blocker, int visibility) {
        // Mirrors this view's visibility onto each child with this StateView as the blocker key.
        // Any value other than VISIBLE or INVISIBLE, GONE included, throws.
        switch (visibility) {
          case View.VISIBLE:
            for (final IContent child : StateView.this._children) {
              child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
            }
            break;
          case View.INVISIBLE:
            for (final IContent child : StateView.this._children) {
              child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
            }
            break;
          default:
            throw new IllegalStateException("Unhandled visibility type: " + visibility);
        }
        super.setContentVisibility(blocker, visibility);
      }

      @Override
      public void onInView() {
        super.onInView();
        DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        // Children are built before forwarding so the first event reaches them; later calls return
        // at once because of _isLoaded.
        StateView.this.initializeChildOverlays(store);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onInView();
        }
      }

      @Override
      public void onNear(int priority, WindowLocation direction) {
        super.onNear(priority, direction);
        DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", priority, StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        StateView.this.initializeChildOverlays(store);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onNear(priority, direction);
        }
      }

      @Override
      public void onFar(int priority, WindowLocation direction) {
        super.onFar(priority, direction);
        DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", priority, StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        StateView.this.initializeChildOverlays(store);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onFar(priority, direction);
        }
      }

      @Override
      public void onOutside() {
        super.onOutside();
        DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        StateView.this.initializeChildOverlays(store);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onOutside();
        }
      }

      @Override
      public void onExitFar() {
        // Unlike the distance events, exit-far, focus and unfocus do not build children, so if one
        // of them arrives first it reaches no child.
        super.onExitFar();
        DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onExitFar();
        }
      }

      @Override
      public void onFocus() {
        super.onFocus();
        DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onFocus();
        }
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", StateView.this._contentContext.getDynamicContent().getId(), StateView.this._overlay.id);
        for (final IContent kid : StateView.this._children) {
          kid.getLifecycleDelegate().onUnfocus();
        }
      }

    };
  }
  
  public String getName() {
    return this._overlay.id;
  }

  /**
   * Synchronized on this view so two events cannot both pass the _isLoaded check and build the
   * children twice.
   */
  private synchronized void initializeChildOverlays(final IOverlayDataStore store) {
    if (!this._isLoaded) {
      this._isLoaded = true;
      // A null child list leaves _children empty, and the ready state goes straight to FULL below.
      if (this._overlay.children != null) {
        IOverlayView childContent;
        for (final Overlay overlay : this._overlay.children) {
          // A null result skips that overlay, so _children can be shorter than the overlay's child
          // list.
          childContent = this._overlayFactory.contentForOverlay(this._collectionContext, this._contentContext, overlay, this._anchorScalingFactor, store);
          if (childContent != null) {
            this._children.add(childContent);
            View view = childContent.getView();
            // The params keep the overlay's unscaled bounds; onMeasure and onLayout apply the
            // scale. For example, left 10, width 100 at factor 1.5 lays out from 15 to round(110 ×
            // 1.5) = 165.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
            params.leftMargin = overlay.bounds.left;
            params.topMargin = overlay.bounds.top;
            // ViewGroup's two-argument addView calls the three-argument override below, which
            // pushes the current scaling to the child before it is attached.
            addView(view, params);
          }
        }
      }
      // With no children there is nothing to wait for, so this state reports full readiness at
      // once.
      if (this._children.isEmpty()) {
        this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
      }
      else {
        for (final IContent child : this._children) {
          // The list itself is the key, separate from the StateView key that setContentVisibility
          // uses, so a child shows only after both blockers are removed.
          child.getLifecycleDelegate().addVisibilityBlocker(this._children);
        }
        // Built for ReadyState.PARTIAL; its listener sets this view's ready state to FULL on show
        // and to NONE on hide.
        this._partialReadyHandler = new ContentReadyHandler(this, this._children, new ContentReadyHandler.ContentReadyListener() {

          @Override
          public void onShowContent(Object blocker) {
            StateView.this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
          }

          @Override
          public void onHideContent(Object blocker) {
            StateView.this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
          }

        }, IContentLifecycle.ReadyState.PARTIAL, this._threadUtils);
        // Built for ReadyState.FULL; its listener removes or restores the list-keyed blocker on
        // every child.
        this._fullReadyHandler = new ContentReadyHandler(this, this._children, new ContentReadyHandler.ContentReadyListener() {

          @Override
          public void onShowContent(Object blocker) {
            for (final IContent child : StateView.this._children) {
              child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this._children);
            }
          }

          @Override
          public void onHideContent(Object blocker) {
            for (final IContent child : StateView.this._children) {
              child.getLifecycleDelegate().addVisibilityBlocker(StateView.this._children);
            }
          }

        }, IContentLifecycle.ReadyState.FULL, this._threadUtils);
      }
    }
  }

  /**
   * Assumes every child is an IOverlayView whose content is an Article; otherwise the cast throws.
   * Only registration passes the child's view.
   */
  void registerChildrenForBinding(OverlayBindingActionService bindingService) {
    for (final IContent child : this._children) {
      IOverlayView overlayView = (IOverlayView) child;
      bindingService.registerOverlay((Article) overlayView.getContentContext().getDynamicContent(), overlayView.getData(), overlayView.getView());
    }
  }

  void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
    for (final IContent child : this._children) {
      IOverlayView overlayView = (IOverlayView) child;
      bindingService.unregisterOverlay((Article) overlayView.getContentContext().getDynamicContent(), overlayView.getData());
    }
  }
  
  /**
   * BECOME_INACTIVE pauses playable children but does not unfocus them; only NONE sends unfocus.
   */
  void onStateTransitionBegin(ActiveStateChange activeStateChange) {
    switch (activeStateChange) {
      case BECOME_ACTIVE:
        this._lifecycleDelegate.onFocus();
        break;
      case BECOME_INACTIVE:
        for (IContent child : this._children) {
          if (child instanceof IPlayableContent) {
            ((IPlayableContent)child).getPlayDelegate().pause();
          }
        }
        break;
      case NONE:
        this._lifecycleDelegate.onUnfocus();
        break;
    }
  }

  @Override
  public ContentLifecycleDelegate getLifecycleDelegate() {
    return this._lifecycleDelegate;
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean setLayerType(int layerType) {
    // True when at least one child accepts the layer type. With no children it returns false, and
    // this view's own layer is never changed.
    boolean responds = false;
    IOverlayView overlayView;
    for (final IContent child : this._children) {
      overlayView = (IOverlayView) child;
      if (overlayView.setLayerType(layerType)) {
        responds = true;
      }
    }
    return responds;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState targetState) {
    // Sums the children's estimates, so it returns 0 before the children are built.
    int memory = 0;
    for (final IContent child : this._children) {
      memory += child.getMemoryEstimate(targetState);
    }
    return memory;
  }

  @Override
  public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
    // An unchanged factor is skipped unless the scale gesture has ended. For example, 1.0 then 1.0
    // with onScaleEnd false does nothing, while 1.0 then 1.2 updates every scalable child.
    if (onScaleEnd || currentScalingFactor != this._scalingFactor) {
      this._anchorScalingFactor = anchorScalingFactor;
      this._childViewport = viewport;
      this._scalingFactor = currentScalingFactor;
      View view;
      // Walks the ViewGroup's children rather than _children, so any scalable view added directly
      // is also updated.
      final int count = getChildCount();
      for (int i = 0; i < count; ++i) {
        view = getChildAt(i);
        if (view instanceof IScalableContent) {
          ((IScalableContent) view).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
        }
      }
    }
  }

  @Override
  public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
    View view;
    // Stored so that children added later through addView get the latest viewport.
    this._childViewport = viewport;
    final int count = getChildCount();
    for (int i = 0; i < count; ++i) {
      view = getChildAt(i);
      if (view instanceof IScalableContent) {
        ((IScalableContent) view).setViewportWhenScaled(this._childViewport, viewInMotion);
      }
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // onScaleEnd is passed as true so the new child applies the scale even when the factor matches
    // its own.
    if (child instanceof IScalableContent) {
      ((IScalableContent)child).setScalingFactor(this._anchorScalingFactor, this._scalingFactor, this._childViewport, true);
    }
    super.addView(child, index, params);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    ViewGroup.LayoutParams params;
    for (final IContent content : this._children) {
      View child = content.getView();
      params = child.getLayoutParams();
      // Each child is measured exactly at its scaled size; for example, width 200 at factor 0.75
      // gives 150.
      child.measure(MeasureSpec.makeMeasureSpec(Math.round(this._scalingFactor * params.width), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(Math.round(this._scalingFactor * params.height), MeasureSpec.EXACTLY));
    }
    // This view's size comes from the parent overlay's bounds, not from its children.
    int width = Math.round(this._overlay.parent.bounds.width() * this._scalingFactor);
    int height = Math.round(this._overlay.parent.bounds.height() * this._scalingFactor);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (final IContent content : this._children) {
      View child = content.getView();
      // GONE children, and children whose params are not RelativeLayout params, are not
      // positioned.
      if (child.getVisibility() != View.GONE) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
          RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) params;
          int left = Math.round(rlParams.leftMargin * this._scalingFactor);
          int top = Math.round(rlParams.topMargin * this._scalingFactor);
          // Right and bottom are rounded from the scaled far edge rather than left plus a rounded
          // width. For example, margin 3 and width 5 at 0.5 give left round(1.5) = 2 and right
          // round(4.0) = 4.
          int right = Math.round((rlParams.leftMargin + rlParams.width) * this._scalingFactor);
          int bottom = Math.round((rlParams.topMargin + rlParams.height) * this._scalingFactor);
          child.layout(left, top, right, bottom);
        }
      }
    }
  }

  void resetToInitialState() {
    // Undoes the alpha left by a SlideshowAnimator fade-out; only alpha is reset.
    setAlpha(1f);
  }

}
