/*
 * Measures how long a reader stays on a previewable article that is not entitled. Once the
 * configured dwell time passes, it registers the article as viewed with the entitlement service
 * and tracks a preview event. The focused element comes from the collection scroll-position
 * signal, and displayed elements arrive through registerDisplayedElement and
 * unregisterDisplayedElement; only elements in the dwellable set can start a timer. restartDwell
 * creates a one-count latch and submits _dwellRunnable to the background executor, which waits on
 * that latch for the dwell time, and stopDwell counts it down to end the wait early. Fragment
 * start and stop signals pause and resume metering. Most methods synchronize on the instance, and
 * the runnable takes the same lock around the shared fields.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeToast;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionScrollPositionManager;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ArticleScrollPosition;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.ScrollPosition;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class MeteringDwellManager {
    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject ArticleEvents _articleEvents;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * Element at the collection's current focus index; null until a focus resolves, or when the
     * index maps to no element.
     */
    private CollectionElement _focusElement = null;
    /**
     * Registered articles that are metered, meaning their collection and article are not entitled
     * and the article can be previewed. It never holds null, because registration rejects null, so
     * contains(null) is false when there is no focus.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<CollectionElement>();

    /**
     * Latch of the current dwell, non-null only while a dwell is pending or running. stopDwell
     * counts it down and clears it, so each restart gets a fresh latch.
     */
    private CountDownLatch _dwellLatch = null;

    /**
     * Dwell length in seconds, fixed in the constructor.
     */
    private final int _dwellTime;

    /**
     * Start time and content of the running dwell, captured by the runnable so that a dwell
     * stopped early can report how long it lasted.
     */
    private long _analyticsDwellTimestamp = 0;
    private ContentElement _analyticsCachedContent = null;

    /**
     * Set by restartDwell when it submits the runnable and cleared when the runnable starts. While
     * it is true, no further runnable is submitted.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    /**
     * While true, restartDwell starts nothing.
     */
    private boolean _isFragmentStopped = false;

    //Can be updated out of sync with _focusElement
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * Runs on the background executor. It picks up the latch under the lock, blocks for up to
     * _dwellTime seconds, then reads the latch count to tell a stopped dwell from a completed one.
     */
    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            CountDownLatch dwellLatch = null;
            boolean dwellRequested = false;

            synchronized (MeteringDwellManager.this) {
                dwellRequested = _dwellRequested.getAndSet(false);

                if (dwellRequested) {
                    // If stopDwell ran between submission and this point, _dwellLatch is already
                    // null and this run times nothing.
                    dwellLatch = _dwellLatch;
                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            if (dwellLatch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try {
                    // await returns early with a count of zero when stopDwell counts the latch
                    // down; otherwise it returns after _dwellTime seconds with the count still
                    // one.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // A counted-down latch means the dwell was stopped before the dwell time elapsed
                if (dwellLatch.getCount() == 0) {
                    // Reports the partial duration for a previewable article. For example, a dwell
                    // stopped 4,500 ms after it began is tracked as 4.5 seconds.
                    if ((_analyticsCachedContent != null)&&(_analyticsCachedContent instanceof Article)) {
                        Article a = (Article)_analyticsCachedContent;
                        if (a.canPreview()) {
                            long delta = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double seconds = (double)delta / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, seconds);
                        }
                    }
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    // The full time elapsed, so the focus is re-read under the lock, because it
                    // may have moved or been unregistered during the wait. Only an article that is
                    // still focused and still dwellable is registered and tracked with the full
                    // _dwellTime.
                    final Article articleToRegister;
                    synchronized (MeteringDwellManager.this) {
                        ContentElement<?> content = _focusElement != null ? _focusElement.getContentElement() : null;
                        if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
                            articleToRegister = (Article) content;
                        } else {
                            articleToRegister = null;
                        }
                    }
                    if (articleToRegister != null && articleToRegister.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                        _entitlementService.registerArticleViewed(articleToRegister);
                        _articleEvents.trackPreview(articleToRegister, _dwellTime);
                    }
                }
            }
        }
    };

    /**
     * Stores every new collection position but recomputes focus only when the focus index changes
     * or the viewable elements differ. The viewable elements are compared by reference, so a
     * distinct but equal list also counts as a change.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>(){

        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> event) {
            if ("scrollPosition".equals(event.getPropertyName())){
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) event.getOldValue();
                _scrollPosition = (CollectionScrollPosition) event.getNewValue();
                if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex() || oldPosition.getViewableElements() != _scrollPosition.getViewableElements()){
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }

    };

    /**
     * Attached to the focused article's changed signal. A new page focus index, or a switch from a
     * non-article position to an article position, restarts the dwell so the new page is timed
     * from zero.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> event) {
            for (PropertyChange<CollectionElement> change : event) {
                if ("scrollPosition".equals(change.getPropertyName())){
                    ScrollPosition oldPosition = (ScrollPosition) change.getOldValue();
                    ScrollPosition newPosition = (ScrollPosition) change.getNewValue();

                    if (newPosition instanceof ArticleScrollPosition && (!(oldPosition instanceof ArticleScrollPosition) ||
                            ((ArticleScrollPosition)oldPosition).getFocusIndex() != ((ArticleScrollPosition) newPosition).getFocusIndex())){
                        restartDwell();
                    }
                }
            }
        }

    };

    /**
     * On a real stop, meaning one that is not a configuration change, it marks the fragment
     * stopped and ends any dwell. When the activity is also finishing, it detaches every handler
     * this class added, so none of those signals call into this instance again.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void event) {

            Activity activity = _context.getActivity();

            // Fragment is being stopping - it may or may not be destroyed depending
            //     the reason that the activity & entire fragment manager is destroyed
            boolean stoppingFragmentDestroyed = activity.isFinishing();
            //The user did not physically go anywhere if the activity is simply being recreated because of a configuration change
            boolean reallyPaused = !activity.isChangingConfigurations();

            if (reallyPaused) {
                _isFragmentStopped = true;
                stopDwell();

                if (stoppingFragmentDestroyed) {
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void event) {

            // Ignores starts caused by configuration changes, matching the stop handler, which
            // also skips them.
            if (!_context.getActivity().isChangingConfigurations()) {
                _isFragmentStopped = false;
                restartDwell();
            }
        }
    };

    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionContext _context;

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        // Injection must come first because _settingsService is read on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        boolean isTablet = MainApplication.isTablet();
        Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        // Uses the per-form-factor setting, or 25 seconds on tablets and 15 on phones when it is
        // unset.
        _dwellTime = dwellTime == null ? (isTablet ? 25 : 15) : dwellTime;

        _scrollPositionManager = scrollPositionManager;

        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        // Seeds the position so that registerDisplayedElement can resolve a focus before the first
        // change signal.
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;
        // The manager starts in the stopped state only when the activity is a DpsActivity that
        // reports itself stopped.
        _isFragmentStopped = _context.getActivity() instanceof DpsActivity && _context.getActivity().isActivityStopped();
        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Always stops the current dwell first. A new dwell starts only when the fragment is visible,
     * the focus is dwellable, and no earlier request is still waiting for the runnable to pick it
     * up.
     */
    private synchronized void restartDwell() {
        stopDwell();
        if (!_isFragmentStopped && _dwellableElements.contains(_focusElement) && !_dwellRequested.getAndSet(true)) {
            _dwellLatch = new CountDownLatch(1);
            _executor.execute(_dwellRunnable);

            ContentElement<?> content = _focusElement.getContentElement();
            if (content instanceof Article && !((Article)content).isSmoothscrolling()) {
                // The page handler is added only for articles that are not smooth-scrolling;
                // updateFocusIndex removes it when the focus moves.
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            //The toast has to be shown on the UI thread
            if (_entitlementService.shouldShowMeteringToast()) {
                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ChromeToast.show(MainApplication.getAppContext(), String.format(
                                MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
                                _deviceUtils.getApplicationLabel()), Toast.LENGTH_LONG, _chromeCustomization);
                    }
                });
            }
        }
    }

    /**
     * Does nothing when no dwell is active. The runnable keeps its own reference to the latch, so
     * counting down here still wakes it after the field is cleared.
     */
    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Detaches the page handler from the old focus before switching. If the index maps to no
     * element, the focus stays null and no new dwell starts.
     */
    private synchronized void updateFocusIndex(int focusIndex) {
        if (_focusElement!=null){
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }
        CollectionElement focusElement = _scrollPosition.getElementAtViewableIndex(focusIndex);
        if (focusElement != null){
            _focusElement = focusElement;
            restartDwell();
        }
    }

    /**
     * Register a viewable ContentElement and start the dwell timer.
     * @param item A CollectionElement which is currently being viewed.
     */
    public synchronized void registerDisplayedElement(CollectionElement item) {

        if (item == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        if (_focusElement == null) {
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement<?> content = item.getContentElement();
        if (content instanceof Article) {
            Article article = (Article) content;
            //If any of these is true, we don't want to meter.
            boolean isEntitled = item.getCollection().isEntitled() || article.isEntitled() || !article.canPreview();
            if (!isEntitled) {
                if (_dwellableElements.add(item)) {
                    DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());
                    if (_focusElement == item) {
                        restartDwell();
                    }
                }
            }
        }
    }

    /**
     * Unregister a viewable ContentElement / stop the dwell timer.
     * @param item A CollectionElement which is currently not being viewed.
     */
    public synchronized void unregisterDisplayedElement(CollectionElement item) {

        if (item == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }
        if (_dwellableElements.remove(item)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", item.getContentElement().getId());
            if (_focusElement == item) {
                stopDwell();
            }
        }
    }

}
