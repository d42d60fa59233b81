/*
 * Shows an image button overlay with a normal bitmap and a pressed bitmap. The bitmaps are
 * rendered asynchronously when the lifecycle delegate reports the view near or in view, and
 * released when it goes far or outside. Touches arrive through a custom gesture listener rather
 * than onTouchEvent. A touch that no scroll, scale, long press or double tap consumed dispatches
 * one CLICK event on the event signal. The pressed state also serves as the "selected" state for
 * match bindings, and it is saved to and restored from an overlay data store.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.albevio.dexter.android.walsworth.analytics.OverlayTracker;
import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.IOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StartOverlayAction;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.content.AbstractRenderer;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IBindableOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.binding.IOverlayActionTarget;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener,
    HasOnDoubleTapListener, HasOnGestureListener, IContent, IBindableOverlayView,
    IOverlayActionTarget {
  /**
   * Reset to false on each down and set true once something consumes the touch sequence, so onUp
   * dispatches at most one CLICK per touch.
   */
  private boolean _gestureHandled;
  /**
   * Mirrors the last value passed to setPressed, so onWindowFocusChanged can put it back after the
   * superclass handles focus.
   */
  private boolean _pressed;

  private OnGestureListener.SimpleOnGestureListener _gestureListener = null;

  /**
   * The pressed state from just before onDown forced it on. A scroll, scale or double tap restores
   * it, so a cancelled touch does not change a selected button.
   */
  private boolean _isPressedBeforeOnDown = false;

  /**
   * Each state has a renderer, a pending or finished render future, and the resulting ref-counted
   * bitmap. The future and bitmap stay set until unloadAssets cancels, releases and nulls them.
   */
  private AbstractRenderer _upStateRenderer = null;
  private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
  private RefCountedBitmap _upStateBitmap = null;
  private AbstractRenderer _downStateRenderer = null;
  private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
  private RefCountedBitmap _downStateBitmap = null;
  private OverlayTracker _tracker = null;

  private final OverlayBindingActionService _bindingService;
  private final RendererFactory _rendererFactory;
  private final SignalFactory _signalFactory;
  private final ThreadUtils _threadUtils;

  private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
  private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

  private final DynamicContentContext _contentContext;
  private final ButtonOverlay _overlay;
  /**
   * When true, the pressed state shows selection driven by handleMatch, so lifting a finger must
   * not clear it.
   */
  private final boolean _hasMatchBinding;

  private ContentLifecycleDelegate _lifecycleDelegate;
  /**
   * Sum of the estimated byte sizes of both state assets, computed once in the constructor and
   * reported only for NEAR and IN_VIEW.
   */
  private final int _memoryEstimate;

  ButtonOverlayView(CollectionContext context, DynamicContentContext contentContext,
      ButtonOverlay overlay, final IOverlayDataStore store, RendererFactory rendererFactory,
      SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
    super(context.getActivity());

    _bindingService = context.getOverlayBindingActionService();

    _rendererFactory = rendererFactory;
    _signalFactory = signalFactory;
    _threadUtils = threadUtils;
    _propertyChangeSignal = _signalFactory.createSignal();
    _eventSignal = _signalFactory.createSignal();

    _contentContext = contentContext;
    _overlay = overlay;
    _tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(),
        context.getCollectionElement());
    if (overlay.contentDescriptionForAutomation != null) {
      setContentDescription(overlay.contentDescriptionForAutomation);
    }

    // Any MatchOverlayBinding in the list sets the flag; a null binding list counts as having
    // none.
    boolean hasMatchBinding = false;
    if (_overlay.bindings != null) {
      for (IOverlayBinding binding : _overlay.bindings) {
        if (binding instanceof MatchOverlayBinding) {
          hasMatchBinding = true;
          break;
        }
      }
    }
    _hasMatchBinding = hasMatchBinding;

    // With a transparent background, FIT_XY and no padding, the state bitmaps stretch to exactly
    // fill the view bounds.
    setBackgroundColor(Color.TRANSPARENT);
    setScaleType(ImageView.ScaleType.FIT_XY);
    setPadding(0, 0, 0, 0);

    // initialize the gesture listener
    initializeGestureDetector();

    // A renderer exists only for an asset that is present. A missing asset leaves it null, and
    // allBitmapsAreLoaded then treats that state as already loaded.
    if (_overlay.normalAsset != null)
      _upStateRenderer = _rendererFactory.rendererForAsset(_overlay.normalAsset);

    if (_overlay.downAsset != null)
      _downStateRenderer = _rendererFactory.rendererForAsset(_overlay.downAsset);

    // Applies any pressed state saved when this overlay last left the far range.
    restoreFromDataStore(store);

    // Loading runs after the superclass handles onNear and onInView. Unloading runs before the
    // superclass handles onFar, onOutside and onExitFar.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
      @Override
      public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);
        loadAssets();
      }

      @Override
      public void onInView() {
        super.onInView();
        loadAssets();
      }

      @Override
      public void onFar(int subPriority, WindowLocation location) {
        unloadAssets();
        super.onFar(subPriority, location);
      }

      @Override
      public void onOutside() {
        unloadAssets();
        super.onOutside();
      }

      @Override
      public void onExitFar() {
        unloadAssets();
        // Saves the pressed state while the view still holds it, before the superclass finishes
        // the exit.
        storeIntoDataStore(store);
        super.onExitFar();
      }
    };

    restoreFromDataStore(store);

    // An absent asset adds 0. For example, an up estimate of 40000 bytes and no down asset gives a
    // _memoryEstimate of 40000.
    final int upStateEstimate =
        (_overlay.normalAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(
            _overlay.normalAsset.size.width, _overlay.normalAsset.size.height);
    final int downStateEstimate =
        (_overlay.downAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(
            _overlay.downAsset.size.width, _overlay.downAsset.size.height);
    _memoryEstimate = upStateEstimate + downStateEstimate;
  }

  private void initializeGestureDetector() {
    _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

      @Override
      public boolean onDown(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
        // Records the prior state before forcing the pressed look, so a later scroll, scale or
        // double tap can undo it.
        _isPressedBeforeOnDown = isPressed();
        _gestureHandled = false;
        setPressed(true);
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
        _gestureHandled = true;
      }

      @Override
      public boolean onUp(MotionEvent ev) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
        if (!_hasMatchBinding) {
          setPressed(false);
        }
        if (!_gestureHandled) {
          dispatchEvent(OnEventOverlayBinding.Type.CLICK);
          _gestureHandled = true;
        }
        return false;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
        if (!_hasMatchBinding) {
          setPressed(false);
        }
        return true;
      }

      @Override
      public void onCancel() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
      }

      @Override
      public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
        // Don't pass along the onScroll.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return null;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
        // Swallow the whole sequence.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return true;
      }
    };

  }

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    // Don't pass along the gesture.
    setPressed(_isPressedBeforeOnDown);
    _gestureHandled = true;
    return false;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    return false;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {

  }

  /**
   * If both bitmaps are already loaded, for example on onInView after onNear finished loading, it
   * only reports FULL. Otherwise it refreshes each renderer's priority from the delegate and
   * starts a render only when no future exists yet, so repeated calls never duplicate work.
   */
  private void loadAssets() {
    if (allBitmapsAreLoaded()) {
      _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    } else {
      /* Load our digital assets */
      if (_upStateRenderer != null) {
        _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        if (_upStateFuture == null) {
          _upStateFuture = this.startRendering(_upStateRenderer);
        }
      }
      if (_downStateRenderer != null) {
        _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        if (_downStateFuture == null) {
          _downStateFuture = this.startRendering(_downStateRenderer);
        }
      }
    }
  }

  /**
   * The callback may arrive off the UI thread. Only the drawable update is posted to the UI
   * thread.
   */
  private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {

    return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
      @Override
      public void onSuccess(RefCountedBitmap result) {
        // If it has moved enough (far enough) to warrant unloading it, unload it.
        if (_lifecycleDelegate.getLifecycleState().ordinal()
            < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
          if (result != null) {
            result.release(); // Don't keep the bitmap after it goes out of view
          }
        } else {
          // A null result is stored as null, so an asset that exists keeps allBitmapsAreLoaded
          // false for that state.
          if (result == null) {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
          }
          // The renderer's identity decides which slot receives the bitmap.
          if (renderer == _downStateRenderer) {
            _downStateBitmap = result;
          } else if (renderer == _upStateRenderer) {
            _upStateBitmap = result;
          }
          // The drawable changes only once every existing asset has a bitmap, so the button never
          // shows one state without the other.
          if (allBitmapsAreLoaded()) {
            _threadUtils.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                updateDrawable();
              }
            });
          }
        }
      }

      @Override
      public void onFailure(Throwable t) {
        // Cancellations are the expected result of unloadAssets cancelling futures, so only other
        // failures are logged.
        if (!(t instanceof CancellationException)) {
          DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
        }
      }
    });
  }

  /**
   * A state counts as loaded if it has no asset or has a bitmap. For example, a normal asset with
   * _upStateBitmap set and no down asset gives true.
   */
  private boolean allBitmapsAreLoaded() {
    return (_overlay.downAsset == null || _downStateBitmap != null)
        && (_overlay.normalAsset == null || _upStateBitmap != null);
  }

  /**
   * This must be called on the UI thread, since it updates the views drawable.
   */
  private void updateDrawable() {
    StateListDrawable drawable = new StateListDrawable();

    // The pressed entry must be added first: StateListDrawable uses the first matching entry, and
    // the empty state set matches everything, so adding it first would hide the down bitmap.
    if (_downStateBitmap != null) {
      drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getContext()
          .getResources(), _downStateBitmap.getBitmap()));
    }
    if (_upStateBitmap != null) {
      drawable.addState(new int[] {}, new BitmapDrawable(getContext().getResources(),
          _upStateBitmap.getBitmap()));
    }

    setImageDrawable(drawable);
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
  }

  /**
   * Returning false skips ImageButton's own touch handling. Presses and clicks come only from the
   * gesture listener.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are handled through the gesture listener.
    return false;
  }

  private void unloadAssets() {
    // The drawable is detached first, so the view no longer draws bitmaps that are about to be
    // released.
    setImageDrawable(null);

    /* Release any renders you might have DLed */
    if (_downStateFuture != null) {
      // Cancelling the future and the renderer stops a render still in flight. Nulling the field
      // lets the next loadAssets start a fresh one.
      _downStateFuture.cancel(true);
      _downStateFuture = null;
    }
    if (_downStateRenderer != null)
      _downStateRenderer.cancel();
    if (_downStateBitmap != null) {
      _downStateBitmap.release();
      _downStateBitmap = null;
    }
    if (_upStateFuture != null) {
      _upStateFuture.cancel(true);
      _upStateFuture = null;
    }
    if (_upStateRenderer != null)
      _upStateRenderer.cancel();
    if (_upStateBitmap != null) {
      _upStateBitmap.release();
      _upStateBitmap = null;
    }
    // Reports NONE so the delegate knows no content is loaded any more.
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  public OverlayTracker getTracker() {
    return _tracker;
  }

  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
    // Bitmaps count against memory while near or in view. Every other state reports 0.
    switch (state) {
      case NEAR:
      case IN_VIEW:
        return _memoryEstimate;
      default:
        return 0;
    }
  }

  @Override
  public ButtonOverlay getData() {
    return _overlay;
  }

  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }

  private void storeIntoDataStore(IOverlayDataStore store) {
    // Persists the pressed state keyed by this overlay's model, so a view recreated later for it
    // can restore it.
    store.storeDataForOverlay(getData(), isPressed());
  }

  private void restoreFromDataStore(IOverlayDataStore store) {
    Object storedData = store.retrieveDataForOverlay(getData());
    // Only a stored Boolean is applied. Anything else, such as nothing stored, leaves the pressed
    // state unchanged.
    if (storedData instanceof Boolean) {
      setPressed((Boolean) storedData);
    }
  }

  @Override
  public void handleMatch(MatchOverlayBinding match, boolean valueMatches) {
    // Only the "selected" attribute maps onto the pressed state; other attributes are ignored.
    // postSetPressed applies it on the main thread whatever the calling thread.
    if (match.attributeToSet.equals("selected")) {
      postSetPressed(valueMatches);
    }
  }

  @Override
  public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
    return _propertyChangeSignal;
  }

  @Override
  public Signal<IBindableOverlayView.Event> getEventSignal() {
    return _eventSignal;
  }

  /**
   * Builds one event with this view as its source and sends it to every listener on the event
   * signal.
   */
  private void dispatchEvent(OnEventOverlayBinding.Type type) {
    final IBindableOverlayView.Event event = new IBindableOverlayView.Event();
    event.type = type;
    event.view = this;
    _eventSignal.dispatch(event);
  }

  @Override
  public void registerChildrenForBinding(OverlayBindingActionService overlayBindingManager) {
    // No child views.

  }

  @Override
  public void unregisterChildrenForBinding(OverlayBindingActionService overlayBindingManager) {
    // No child views.
  }

  @Override
  public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate,
      OnEventOverlayBinding.Type eventThatTriggeredMatch) {
    // A StartOverlayAction acts like a click, with the CLICK posted to the UI thread. Every
    // action, handled or not, calls delegate.done right away, before any posted click has run.
    if (action instanceof StartOverlayAction) {
      DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // A start action is treated like a click on the button.
          dispatchEvent(OnEventOverlayBinding.Type.CLICK);
        }
      });
      delegate.done();
    } else {
      DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
      delegate.done();
    }

  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // The pressed state is captured before the superclass handles the focus change, then reapplied
    // afterwards.
    boolean pressed = _pressed;
    super.onWindowFocusChanged(hasWindowFocus);
    setPressed(pressed); // keep the pressed state across focus changes
  }

  @Override
  public void setPressed(boolean pressed) {
    // Every pressed change, including ones from gestures and restores, goes through here so
    // _pressed stays in step with the view.
    super.setPressed(pressed);
    _pressed = pressed;
  }

  private void postSetPressed(final boolean pressed) {
    // Calls setPressed directly on the main thread; otherwise posts it to the UI thread.
    if (_threadUtils.isMainThread()) {
      setPressed(pressed);
    } else {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setPressed(pressed);
        }
      });
    }
  }
}
