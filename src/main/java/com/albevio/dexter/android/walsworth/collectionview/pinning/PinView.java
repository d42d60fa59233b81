/*
 * Shows a collection's pin (download) status on a round button and starts pinning, or opens a pin
 * dialog, when the button is tapped. After inflation, postConstruct must run before setCollection,
 * because it supplies the manager, thread helper and child views that every later step uses.
 * setCollection binds a collection and calls updateOperation, which picks the look from the
 * manager's running pin operation if there is one, or else from the collection's pin-state flags.
 * Three signal handlers (operation added, operation state changed, collection pinState changed)
 * post their work to the UI thread. The view's own monitor guards _collection, which these
 * handlers and the accessibility delegate read from other threads.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressWheel;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.List;

public class PinView extends FrameLayout {

    /**
     * Content descriptions set on the view itself, one per visual state; the spoken text for the
     * button comes from the accessibility delegate in postConstruct instead.
     */
    final private String UNPINNED = "unpinned";
    final private String IN_PROGRESS = "pin in progress";
    final private String ERROR = "error pinning";
    final private String PINNED = "pinned";

    //--------------------------------------------------------------------
    // Private data
    private Context _context = null;
    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private ChromeStyleDescriptor _styleDescriptor = null;
    private CollectionEvents _collectionEvents;

    /**
     * Kept only to pass back to the pin manager and the pin dialog together with _collection.
     */
    private CollectionElement _collectionElement = null;
    /**
     * Replaced by setCollection and read from signal and accessibility threads, so every read or
     * write happens under the PinView monitor.
     */
    private FilteredCollection _collection = null;

    private CircleButton _circleButton = null;
    private OperationProgressWheel _progressWheel = null;
    private ImageView _imageView = null;

    public PinView(Context context, AttributeSet attr) {
        super(context, attr);
        _context = context;

        // The container is hidden from accessibility so that only the circle button, with its
        // delegate-supplied text, is announced.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents, ChromeStyleDescriptor styleDescriptor) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;
        _styleDescriptor = styleDescriptor;
        // Lets the view pick up a pin operation that starts elsewhere for its current collection;
        // the handler ignores operations for any other collection.
        _pinManager.getOperationAddedSignal().add(_collectionAddedHandler);

        _circleButton = (CircleButton) dpsFindViewById(R.id.pin_circle_button);
        _circleButton.setOnClickListener(_pinButtonClickListener);

        _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.pin_progress_wheel);
        // The wheel starts empty until updateOperation sets the real state.
        _progressWheel.setImmediateProgress(0.0f);

        _imageView = (ImageView) dpsFindViewById(R.id.pin_icon);

        // Each style color is optional; a null one keeps whatever color the layout already gives
        // that child.
        if (_styleDescriptor != null) {
            if (_styleDescriptor.primaryColor != null) {
                _circleButton.setColor(_styleDescriptor.primaryColor);
            }
            if (_styleDescriptor.backgroundColor != null) {
                _imageView.setColorFilter(_styleDescriptor.backgroundColor);
            }
            if (_styleDescriptor.secondaryColor != null) {
                _progressWheel.setBarColor(_styleDescriptor.secondaryColor);
            }
        }

        // Describes the current pin state of the collection to accessibility services.
        ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Grab a single moment in time where we can synchronize and keep track of the collection.
                FilteredCollection collection;
                // Copies the field under the lock because setCollection may replace it at the same
                // moment; everything below uses only the local copy.
                synchronized (PinView.this) {
                    collection = _collection;
                }

                // When the view is hidden or unbound, info keeps only the defaults from the super
                // call.
                if (getVisibility() != View.VISIBLE || collection == null) {
                    return;
                }
                PinCollectionOperationList operationList = _pinManager.getPinOperation(collection);
                String accessibleText = null;
                Context context = MainApplication.getAppContext();
                // With no operation, the flags are checked in order PINNED, PINNED_WITH_ERROR, in
                // progress, NONE; a collection flagged in progress but with no operation yet is
                // read out as 0 percent.
                if (operationList == null) {
                    if (collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                        // set text for completed download
                        accessibleText = context.getString(R.string.pin_button_finished_downloading);
                    } else if (collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                        // set text for error
                        accessibleText = context.getString(R.string.pin_button_error_downloading_retry);
                    } else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                            || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                        // set text for starting download
                        accessibleText = context.getString(R.string.pin_button_percent_downloaded, 0);
                    } else if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        // set text for not yet being downloaded
                        accessibleText = context.getString(R.string.pin_button_download);
                    } else {
                        DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
                    }
                } else {
                    // A live operation outranks the collection flags, so a finished or failed
                    // operation is reported even before the flags catch up.
                    switch (operationList.getState()) {
                        case FAILED:
                            // set text for error
                            accessibleText = context.getString(R.string.pin_button_error_downloading_retry);
                            break;
                        case COMPLETED:
                            // set text for completed download
                            accessibleText = context.getString(R.string.pin_button_finished_downloading);
                            break;
                        default:
                            // set text for progress downloading
                            OperationProgress progress = operationList.getProgress();
                            // truncates, so: 0.994 -> 99.4 -> 99
                            int percentage = progress == null ? 0 : (int)(progress.getProgressPercent() * 100);
                            accessibleText = context.getString(R.string.pin_button_percent_downloaded, percentage);
                            break;
                    }
                }

                // If no branch matched (the logged case), no text is set on info.
                if (!TextUtils.isEmpty(accessibleText)) {
                    info.setText(accessibleText);
                }
            }
        });
    }

    /**
     * Every child lookup in postConstruct goes through this method.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    //--------------------------------------------------------------------
    // Public method(s)
    public synchronized void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        _collectionElement = collectionElement;
        // Detaches from the previous collection so its later pinState changes no longer repaint
        // this view.
        if (_collection != null) {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        _collection = collection;
        if (_collection != null) {
            DpsLog.d(DpsLogCategory.PINNING, "Setting collection to PinView %s", _collection.getName());
            _collection.getChangedSignal().add(_collectionChangedHandler);
            // A collection flagged as in progress is handed back to the manager, with the same
            // false argument the click handler passes, so that an operation exists for the wheel
            // to follow.
            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                    || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                _pinManager.pinCollection(collectionElement, collection, false);
            }
        }
        // updateOperation throws off the main thread, so setCollection must also be called on the
        // main thread.
        updateOperation();
    }

    //--------------------------------------------------------------------
    // Private method(s)
    private synchronized void updateOperation() {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called from main thread.");
        }

        DpsLog.v(DpsLogCategory.PINNING, "PinView updateOperation");

        if (_collection == null) {
            setUnpinned();
        } else {
            // Subscribes to the operation and then dispatches once at once, so the view shows the
            // current state without waiting for the next change; the handler unsubscribes itself
            // once the operation is done.
            PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
            if (operation != null) {
                operation.getStateChangeSignal().add(_operationStateChangeHandler);
                _operationStateChangeHandler.onDispatch(operation);
            } else {
                // Without an operation, only PINNED and PINNED_WITH_ERROR get their own look;
                // every other flag, in progress included, shows as unpinned.
                if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                    setPinned();
                } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                    setFailed();
                } else {
                    setUnpinned();
                }
            }
        }
    }

    /**
     * Detaches the wheel from any operation and empties it, so an earlier download's progress no
     * longer shows.
     */
    private void setUnpinned() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to unpinned.");
        _imageView.setImageResource(R.drawable.toolbar_download_normal);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0.0f);
        setContentDescription(UNPINNED);
    }

    /**
     * No progress is set here; the wheel follows the operation's own progress.
     */
    private void setPinInProgress(Operation operation) {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pin in progress.");
        _imageView.setImageResource(R.drawable.toolbar_download_downloading);
        _progressWheel.setOperation(operation);
        setContentDescription(IN_PROGRESS);
    }

    private void setPinned() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pinned.");
        _imageView.setImageResource(R.drawable.toolbar_download_downloaded);
        _progressWheel.setOperation(null);
        // A full wheel marks a finished pin.
        _progressWheel.setImmediateProgress(1.0f);
        setContentDescription(PINNED);
    }

    private void setFailed() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to failed.");
        _imageView.setImageResource(R.drawable.toolbar_download_error);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0.0f);
        setContentDescription(ERROR);
    }

    //--------------------------------------------------------------------
    // Signal handlers
    private final Signal.Handler<FilteredCollection> _collectionAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(final FilteredCollection collection) {
            // The signal can fire on any thread, so the check against the bound collection runs
            // under the lock and the repaint is posted to the UI thread.
            synchronized (PinView.this) {
                if (collection == _collection) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateOperation();
                        }
                    });
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(final Operation<OperationProgress> op) {
                    // Once the operation is done the handler removes itself, but still goes on to
                    // show that final state.
                    if (op.isDone()) {
                        op.getStateChangeSignal().remove(this);
                    }
                    // In the shown code, updateOperation subscribes this handler only to
                    // PinCollectionOperationList instances, so the cast holds.
                    final PinCollectionOperationList pinOperation = (PinCollectionOperationList) op;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (PinView.this) {
                                // By the time this runs the view may be bound to another
                                // collection; updates from a stale operation are dropped.
                                if (pinOperation.getCollection() == _collection) {
                                    OperationState curState = pinOperation.getState();
                                    DpsLog.v(DpsLogCategory.PINNING, "PinView Operation state changed to %s", curState);
                                    // FAILED and COMPLETED also speak a message to accessibility
                                    // users, CANCELLED resets quietly, and any other state counts
                                    // as still in progress.
                                    switch (curState) {
                                        case FAILED:
                                            setFailed();
                                            _circleButton.announceForAccessibility(
                                                    MainApplication.getAppContext().getString(R.string.pin_button_error_downloading));
                                            break;
                                        case COMPLETED:
                                            setPinned();
                                            _circleButton.announceForAccessibility(
                                                    MainApplication.getAppContext().getString(R.string.pin_button_finished_downloading));
                                            break;
                                        case CANCELLED:
                                            setUnpinned();
                                            break;
                                        default:
                                            setPinInProgress(pinOperation);
                                            break;
                                    }
                                }
                            }
                        }
                    });
                }
            };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler =
            new Signal.Handler<List<PropertyChange<Collection>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Collection>> changes) {
                    // Only pinState changes matter; each matching entry in the batch posts its own
                    // repaint.
                    for (PropertyChange<Collection> change : changes) {
                        if ("pinState".equals(change.getPropertyName())) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (PinView.this) {
                                        // setCollection may have cleared the collection before
                                        // this runnable runs.
                                        if (_collection != null) {
                                            DpsLog.v(DpsLogCategory.PINNING, "PinView PIN_STATE changed");
                                            if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                                                setPinned();
                                            } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                                setFailed();
                                            } else if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                                                    || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                                                // Nothing to do, the operation state-change handler handles moving the progress wheel.
                                            } else {
                                                setUnpinned();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            };

    /**
     * Tapping either starts a first pin or, for a collection that already has any pin state, opens
     * the pin dialog.
     */
    private final View.OnClickListener _pinButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_collection == null) {
                DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");
            } else {
                // Any flag other than NONE opens the dialog; the cast needs the view's context to
                // be an Activity.
                if (!_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                    PinCollectionDialogFragment.showDialog((Activity) _context, _collectionElement, _collection);
                } else {
                    // The view does not repaint here; the manager's operation-added signal reaches
                    // _collectionAddedHandler, which switches the view to progress.
                    _pinManager.pinCollection(_collectionElement, _collection, false);
                    _collectionEvents.trackDownloadStart(_collection);
                }
            }
        }
    };
}
