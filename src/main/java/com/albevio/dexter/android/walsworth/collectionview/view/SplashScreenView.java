/*
 * Shows a loading view while an Operation runs: a progress wheel, a circular thumbnail and a retry
 * button centred on each other, with further children stacked above and below. setOperation must
 * be called on the main thread. It subscribes to the operation's removed signal and, for list or
 * bucket operations, to child state changes. Both handlers post to the UI thread to update the
 * status text, retry button, image highlight and wheel. postConstruct binds the child views lazily
 * and applies LOADING_STYLE chrome, each layout pass calls the background thumbnail load through
 * Glide, and animate hides the view with a circular reveal or a fade.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeTextView;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnDoubleTapListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.glide.DpsGlideUrl;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationChildItemListener;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.exceptions.ModelObjectException;
import com.albevio.dexter.android.walsworth.operation.refresh.SearchRefreshOperation;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Exposes one gesture listener for both single-tap and double-tap routing, so a gesture host can
 * send touches on the splash screen to it.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Set by SplashScreenView$$InjectAdapter when the constructor calls inject; none of the
     * injected fields can be used before that call.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Cast to Activity when showing the preview dialog and loading the thumbnail, so the view must
     * be inflated with an Activity context.
     */
    private Context _context;

    private ChromeTextView _operationProgressView = null;
    private ChromeTextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;
    private AlertDialog _previewHintDialog = null;

    /**
     * Read by loadImage on the background executor; only an Article with a dynamic thumbnail leads
     * to an image.
     */
    private ContentElement _contentElement = null;
    /**
     * Guards loadImage so repeated layout passes start at most one thumbnail fetch. It is never
     * reset, so a later setContentElement does not cause a reload.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    /**
     * Set when postConstruct finishes; setOperation and onLayout both call it, so the child
     * lookups run once, whichever of the two comes first.
     */
    private boolean _hasPostConstructed = false;

    /**
     * The operation being observed; it is replaced only through setOperation, which also moves the
     * listeners.
     */
    private Operation _operation = null;
    /**
     * Maps operation states to display text. When it is null, pause, resume, completion and
     * cancellation leave the text unchanged; failure uses its own messages.
     */
    private Map<OperationState, String> _operationStateTextMap = null;

    /**
     * The last message announced to accessibility services, used to avoid repeating an
     * announcement. A retry click clears it so that the next failure is spoken again.
     */
    private String _previousAccessibilityMessage = null;
    /**
     * Set once the current operation is seen as failed, so that later PAUSED or ACTIVE child
     * updates do not overwrite the error text. setOperation resets it.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Holds the child operations that are currently paused; the ACTIVE text returns only when this
     * set is empty. It is touched only from UI-thread runnables and from setOperation on the main
     * thread.
     */
    private final Set<Operation> _pausedOperations = new HashSet<Operation>();

    /**
     * Returning true from onDown tells GestureDetector that the listener wants the rest of the
     * gesture; every other callback keeps the simple listener's default.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * Below API 21, REVEAL_AND_HIDE falls back to TWO_STAGE_FADE_AND_HIDE, whose end starts
     * FADE_AND_HIDE. Each path sets the view GONE when its last animation ends.
     */
    public enum AnimationType {
        REVEAL_AND_HIDE, FADE_AND_HIDE, TWO_STAGE_FADE_AND_HIDE
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injects the @Inject fields through the application graph before any other code in the
        // view can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Runs its body only the first time: it looks up the child views and applies LOADING_STYLE
     * chrome. The layout must contain every id looked up here, because later calls use these views
     * without null checks.
     */
    public void postConstruct() {
        if (!_hasPostConstructed) {

            // Background colour and opacity are each applied only when the style descriptor
            // supplies them; a null descriptor leaves the view's own values unchanged.
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
            if (ccsd != null) {
                if (ccsd.backgroundColor != null) {
                    setBackgroundColor(ccsd.backgroundColor.intValue());
                }

                if (ccsd.backgroundOpacity != null) {
                    setAlpha(ccsd.backgroundOpacity.floatValue());
                }
            }

            _titleView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_title);

            _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);

            _imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);

            _operationProgressView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_operation_progress);
            _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
            // The title, wheel and progress text are registered for LOADING_STYLE chrome. The
            // image view and retry button are not registered; the button instead gets a custom
            // drawable below, if one exists.
            _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE, _titleView, _progressWheel,
                    _operationProgressView);

            _retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id.splash_screen_retry_button);
            Drawable customRetry = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE,
                    R.drawable.loading_retry, false);
            // Without a custom drawable the button keeps the image it already has.
            if (customRetry != null) {
                _retryButton.setImageDrawable(customRetry);
            }
            // Clearing the last announced message on retry lets the same error text be spoken
            // again if the retry fails the same way.
            _retryButton.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _previousAccessibilityMessage = null;
                }
            });

            _hasPostConstructed = true;
        }
    }

    /**
     * Package-private indirection over findViewById, used for every child lookup in postConstruct.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    public void setTitle(String title) {
        _titleView.setText(title);
    }

    public void setContentElement(ContentElement contentElement) {
        _contentElement = contentElement;
    }

    public void setThrowable(Throwable throwable) {

    }

    /**
     * Swaps the observed operation. It detaches the listeners from the previous one, resets
     * failure and pause tracking, attaches to the new one and replays its current state. Passing
     * null just detaches and hands null to the wheel.
     */
    public void setOperation(Operation operation, Map<OperationState, String> operationStateTextMap) {

        // The fields changed here are also changed by the handlers' UI-thread runnables, so this
        // method must run on that same thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        // Makes sure the child views exist even when setOperation comes before the first layout.
        postConstruct();
        _operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;
        _pausedOperations.clear();

        if (_operation != null) {
            // Only OperationList and OperationBucket report child state changes; other operation
            // types get only the removed-signal subscription. The view itself is the key used to
            // remove the listener.
            if (_operation instanceof OperationList) {
                ((OperationList) _operation).removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).removeOperationChildItemListener(this);
            }

            // Unsubscribing the old operation stops its later completion or failure from changing
            // this view after the switch.
            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        _operation = operation;

        if (_operation != null) {
            // Restores the in-progress look: no message, wheel shown, retry hidden and image
            // highlight off.
            setProgressMessage(null, false);
            _progressWheel.setVisibility(VISIBLE);
            _retryButton.setVisibility(INVISIBLE);
            _imageView.setHightlightEnabled(false);

            // Registered under this view as the key, which matches the removal above.
            if (_operation instanceof OperationList) {
                ((OperationList) _operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            }
            _operation.getRemovedSignal().add(_operationRemovedHandler);

            // Dispatching once by hand shows the operation's current state right away. An
            // operation that already failed, completed or was cancelled before it was set is then
            // displayed without waiting for a signal.
            _operationRemovedHandler.onDispatch(_operation);
        }
        // The wheel is updated even when the operation is null, so clearing the operation also
        // clears the wheel's source.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * Changes the text only when the message differs from what is shown, and announces only
     * non-null messages that ask for it and differ from the last announcement. A null message
     * always reaches setText, so the text is cleared.
     */
    private void setProgressMessage(String message, boolean announceForAccessibility) {
        if (message == null || !message.equals(_operationProgressView.getText())) {
            _operationProgressView.setText(message);
            if (message != null && announceForAccessibility && !message.equals(_previousAccessibilityMessage)) {
                _previousAccessibilityMessage = message;
                _operationProgressView.announceForAccessibility(message);
            }
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Starts the hide animation for the given type; the view becomes GONE when the final stage
     * ends.
     */
    @SuppressLint("NewApi")
    public void animate(AnimationType type) {
        switch (type) {
        case TWO_STAGE_FADE_AND_HIDE:
            // The first stage fades only the children from 1 to 0 over 150 ms while the background
            // stays visible; the second stage then fades the whole view.
            ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1.0f, 0.0f);
            contentFadeOut.setDuration(150L);
            contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (Float) animation.getAnimatedValue();
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        child.setAlpha(alpha);
                    }
                }
            });

            contentFadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Chains into the second stage, which fades the view's own alpha and then sets
                    // it GONE.
                    animate(AnimationType.FADE_AND_HIDE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            contentFadeOut.start();
            break;
        case FADE_AND_HIDE:
            // Animates the View ALPHA property from 1 to 0 over 150 ms whatever the current alpha
            // is, so an opacity set from the chrome style first jumps to 1.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, ALPHA, 1.0f, 0.0f);
            objectAnimator.setDuration(150L);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            });
            objectAnimator.start();
            break;
        case REVEAL_AND_HIDE:
            // Circular reveal needs API 21; older devices use the two-stage fade instead.
            if (Build.VERSION.SDK_INT >= 21) {
                // Shrinks a circle centred in the view from half the larger side down to zero.
                // Example: a 1080 x 1920 view gives a radius of 960 centred at (540, 960).
                int revealRadius = Math.max(this.getMeasuredWidth(), this.getMeasuredHeight()) / 2;
                Animator animator = ViewAnimationUtils.createCircularReveal(this, this.getMeasuredWidth() / 2,
                        this.getMeasuredHeight() / 2, revealRadius, 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setVisibility(GONE);
                    }
                });
                animator.start();
            } else {
                animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
            }
            break;
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                LayoutParams p = child.getLayoutParams();

                // MATCH_PARENT becomes AT_MOST the parent size, WRAP_CONTENT becomes UNSPECIFIED
                // and a fixed size becomes EXACTLY. Example: in a 1080-wide parent, a 48-wide
                // child is measured EXACTLY 48 and a MATCH_PARENT child AT_MOST 1080.
                int childWidth = (p.width == LayoutParams.MATCH_PARENT) ? measuredWidth : p.width;
                int childHeight = (p.height == LayoutParams.MATCH_PARENT) ? measuredHeight : p.height;

                int childWidthMode = p.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                        : (p.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
                int childHeightMode = p.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                        : (p.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);

                child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode),
                        MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Runs the lazy setup so that the wheel, image and button fields are non-null before their
        // sizes are read here.
        if (!_hasPostConstructed) {
            postConstruct();
        }

        final int contentWidth = getMeasuredWidth();
        final int contentHeight = getMeasuredHeight();

        int childWidth, childHeight, childLeft, childTop;

        // layout the progress wheel
        childWidth = _progressWheel.getMeasuredWidth();
        childHeight = _progressWheel.getMeasuredHeight();
        // The integer division happens before Math.round, so an odd remainder is dropped. Example:
        // (1080 - 101) / 2 gives 489.
        childLeft = Math.round((contentWidth - childWidth) / 2);
        int wheelTop = Math.round((contentHeight - childHeight) / 2);
        int wheelBottom = wheelTop + childHeight;
        _progressWheel.layout(childLeft, wheelTop, childLeft + childWidth, wheelBottom);

        // layout the child view that will draw the Thumbnail Image
        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();
        childLeft = Math.round((contentWidth - childWidth) / 2);
        childTop = Math.round((contentHeight - childHeight) / 2);
        _imageView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // layout the retry button
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        childLeft = Math.round((contentWidth - childWidth) / 2);
        childTop = Math.round((contentHeight - childHeight) / 2);
        _retryButton.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // layout upwards from the top of the progress wheel
        childTop = wheelTop;
        // Children that come before the wheel in child order are stacked upwards, nearest first.
        // Each child's bottom margin is left as a gap below it.
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; i--) {
            // Example: with wheelTop at 900, a child 60 high with a bottomMargin of 20 is placed
            // from 820 to 880, and the next child up stacks from 820.
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                childLeft = Math.round((contentWidth - childWidth) / 2);
                childTop -= childHeight + p.bottomMargin;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }

        // layout downwards from the bottom of the progress wheel
        childTop = wheelBottom;
        // Stacking down starts after the retry button, so any child between the wheel and the
        // button in child order is placed by neither loop. Each child's top margin is the gap
        // above it. Example: with wheelBottom at 1020, a child 40 high with a topMargin of 16 sits
        // from 1036 to 1076, and the next child starts from 1076.
        for (int i = indexOfChild(_retryButton) + 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                childLeft = Math.round((contentWidth - childWidth) / 2);
                child.layout(childLeft, childTop + p.topMargin, childLeft + childWidth, childTop + childHeight
                        + p.topMargin);
                childTop += p.topMargin + childHeight;
            }
        }

        // Runs on every layout, but the atomic flag in loadImage lets only the first qualifying
        // call start a fetch.
        loadImage();

    }

    /**
     * True only for a preview build whose 404 came from a URL ending in the publication href while
     * the current publication is a shell.
     */
    private boolean isErrorFromNonExistingPreviewPublication(DistributionException e) {
        return _settingsService.isPreview() && e.getResponseCode() == 404
                && e.getUrl().endsWith(_settingsService.getPublicationHref())
                && MainApplication.getPublication().getCurrent().isShell();
    }

    private void showPreviewHintDialog() {
        // Does nothing once the Activity is destroyed. The dialog is built once and reused, and
        // show is skipped while it is already showing.
        Activity activity = (Activity) _context;
        if (!activity.isDestroyed()) {
            if (_previewHintDialog == null) {
                _previewHintDialog = new AlertDialog.Builder(_context)
                        .setTitle(R.string.alert_no_preview_content_found_title)
                        .setMessage(R.string.alert_no_preview_content_found)
                        .setPositiveButton(android.R.string.yes, null).create();
            }

            if (!_previewHintDialog.isShowing()) {
                _previewHintDialog.show();
            }
        }
    }

    /**
     * The URL is built on the background executor, and the Glide request is posted back to the UI
     * thread. Any other content element, or a missing dynamic thumbnail, leaves the image
     * untouched.
     */
    private void loadImage() {
        if (_contentElement instanceof Article && _contentElement.getDynamicThumbnailHref() != null) {
            if (_isImageLoaded.compareAndSet(false, true)) {

                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The requested size is the image view's current width and height
                            // together with the device's image-size percent, which is why loading
                            // waits for layout.
                            String thumbnailHref = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(),
                                    _contentElement.getDynamicThumbnailHref().getHrefForSize(_imageView.getWidth(),
                                            _imageView.getHeight(), _deviceUtils.getImageSizePercent()));
                            DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s",
                                    _imageView.getWidth(), _imageView.getHeight(), thumbnailHref);
                            String comparisonThumbnailHref = _settingsService.createDeliveryUrl(
                                    _contentElement.getSelfHref(),
                                    _contentElement.getDynamicThumbnailHref().getDefaultHref());
                            // the default url is only passed on when it differs from the downsampled one
                            String finalUrlForGlide = comparisonThumbnailHref.equals(thumbnailHref) ? null
                                    : comparisonThumbnailHref;

                            final String finalUrl = thumbnailHref;
                            final String originalUrlForGlide = finalUrlForGlide;
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s",
                                            finalUrl);
                                    // Skipped once the Activity is gone; Glide.with(activity) ties
                                    // the request to that Activity's lifecycle.
                                    if (finalUrl != null) {
                                        Activity activity = (Activity) _context;
                                        if (!activity.isDestroyed()) {
                                            // DiskCacheStrategy.SOURCE caches the downloaded
                                            // source data, not the centre-cropped result.
                                            Glide.with(activity)
                                                    .load(new DpsGlideUrl(_contentElement, null, finalUrl,
                                                            originalUrlForGlide))
                                                    .centerCrop().crossFade()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .into(_imageView);
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A failure to build the URL is only logged; the loaded flag stays
                            // set, so this view makes no further attempt.
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only on PAUSED and ACTIVE child changes and posts the work to the UI thread, where the
     * paused set and the text are updated.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {
        @Override
        public void onOperationChildItemStateChange(final Operation<OperationProgress> operation,
                final OperationState state) {
            switch (state) {
            case PAUSED:
            case ACTIVE:
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: children A and B pause, then A resumes; the set still holds B,
                        // so the PAUSED text stays. When B resumes the set is empty and the ACTIVE
                        // text is shown.
                        if (state == OperationState.PAUSED) {
                            _pausedOperations.add(operation);
                        } else {
                            _pausedOperations.remove(operation);
                            if (!_pausedOperations.isEmpty()) {
                                return;
                            }
                        }
                        // Once the operation has failed, its error message stays and pause or
                        // resume text does not replace it.
                        if (_operationStateTextMap != null && !_hasOperationFailed) {
                            setProgressMessage(_operationStateTextMap.get(state), false);
                        }
                    }
                });
                break;
            default:
            }
        }
    };

    /**
     * The wheel's callback is the only place that shows the progress text when determinate
     * progress starts; otherwise the text becomes visible only through the failure path.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        @Override
        public void onProgressUpdate(float progress) {
        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs both from the removed signal and directly from setOperation, so it acts on whatever
     * state the operation has when the runnable executes.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OperationState state = operation.getState();
                    switch (state) {
                    case FAILED:
                        // On failure the text and retry button are shown and the image is
                        // highlighted. An indeterminate wheel is hidden, while a determinate wheel
                        // stays visible.
                        _hasOperationFailed = true;
                        _operationProgressView.setVisibility(View.VISIBLE);
                        if (!_progressWheel.isDeterminate()) {
                            _progressWheel.setVisibility(INVISIBLE);
                        }
                        _retryButton.setVisibility(View.VISIBLE);
                        _imageView.setHightlightEnabled(true);

                        Throwable throwable = operation.getThrowable();
                        // The message depends on the throwable type. An unknown host or
                        // NETWORK_UNAVAILABLE gives the no-internet string, other distribution
                        // errors give their own message, and search-refresh model errors give
                        // their message without a retry. Anything else gives the generic
                        // download-failed string, and each message is announced.
                        if (throwable instanceof UnknownHostException) {
                            setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                        } else if (throwable instanceof DistributionException) {
                            DistributionException exception = (DistributionException) throwable;
                            // The preview hint dialog is shown in addition to the error text, not
                            // instead of it.
                            if (isErrorFromNonExistingPreviewPublication(exception)) {
                                showPreviewHintDialog();
                            }
                            if (exception.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                            } else {
                                setProgressMessage(exception.getUserFacingErrorMessage(), true);
                            }
                        } else if (throwable instanceof ModelObjectException
                                && operation instanceof SearchRefreshOperation) {
                            // For a failed search refresh, the retry button and highlight shown
                            // above are undone, leaving only the message.
                            setProgressMessage(((ModelObjectException) throwable).getUserFacingErrorMessage(), true);
                            _retryButton.setVisibility(INVISIBLE);
                            _imageView.setHightlightEnabled(false);
                        } else {
                            setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                        }
                        break;
                    case COMPLETED:
                    case CANCELLED:
                        // Completion or cancellation only updates the text from the map; the
                        // wheel, button and highlight are left as they are.
                        if (_operationStateTextMap != null) {
                            setProgressMessage(_operationStateTextMap.get(state), false);
                        }
                        break;
                    default:
                    }
                }
            });
        }
    };
}
