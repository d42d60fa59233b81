package com.albevio.dexter.android.walsworth.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.drawer.DrawerAdapter;
import com.albevio.dexter.android.walsworth.collectionview.drawer.DrawerView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Drawer layout that chrome customization can disable. It only takes touches near the left edge or
 * while the drawer is visible, and it re-applies bar margins on each device flip.
 */
public class CollectionDrawerLayout extends DrawerLayout {

    /** Constant to denote when gestures are within this range of the edge of the screen, to force open Nav drawer */
    public static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(
            R.dimen.drawer_swipe_open_threshold));

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    private boolean _forceConsumeGesture = false;

    /** Used to track whether should disable the drawer */
    private boolean _isDrawerDisabled = false;

    private Activity _activity = null;

    /**
     * Sets the hosting activity and listens to its device flipped signal.
     *
     * @param activity the hosting activity, must be a DpsActivity
     */
    public void setActivity(Activity activity) {

        // set _activity and grab a signal to listen to
        _activity = activity;
        ((DpsActivity) _activity).getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    // Handles the device flipped signal
    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void unused) {

            // updateLayout reads _activity for the soft nav bar size and position, so setActivity
            // must have run before this fires.
            updateLayout();
        }
    };

    public CollectionDrawerLayout(Context context) {
        this(context, null);
    }

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Must come before the next line, because the @Inject fields are null until injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Read once, so later customization changes are not seen by this instance.
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // ensures the layout is setup correctly for soft nav bars
        _threadUtils.postOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Posted to the UI thread so that the child views found by id in updateLayout have
                // been added.
                updateLayout();
            }
        }, 0, true);

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "createCollectionDrawerLayout");
    }

    @Override
    public void openDrawer(int gravity) {
        // While disabled, open requests are dropped without any notice.
        if (!_isDrawerDisabled) {
            super.openDrawer(gravity);

            DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", hashCode());

            DrawerView drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            if (drawerView != null) {
                DrawerAdapter adapter = drawerView.getDrawerAdapter();
                if (adapter != null) {
                    // The adapter refresh and the scroll to the selected item run on every open.
                    adapter.updateIfNeeded();
                }

                drawerView.scrollToSelectedItem();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (!_isDrawerDisabled) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A down within SWIPE_OPEN_THRESHOLD pixels of the left edge claims the gesture
                // while the drawer is closed.
                if (event.getRawX() < SWIPE_OPEN_THRESHOLD) {
                    _forceConsumeGesture = true;
                }
            }

            // Process touch events only when the drawer is visible or the gesture started near the edge
            if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
                // Up or cancel ends the claim. Any other event keeps it, so the rest of the
                // gesture stays here even if the drawer closes partway.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    _forceConsumeGesture = false;
                } else {
                    _forceConsumeGesture = true;

                }

                super.onTouchEvent(event);

                // The superclass result is ignored; returning true keeps the rest of the event
                // stream coming to this view.
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        if (!_isDrawerDisabled) {
            requestFocus();
            // Pass touch events to children only when the drawer is not visible
            if (isDrawerVisible(Gravity.LEFT)) {
                // While the drawer is closed this never intercepts, so children receive the
                // touches.
                result = super.onInterceptTouchEvent(ev);
            }
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // forces exact measurement at the given sizes
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateLayout() {

        // force proper layout
        View toolbar = findViewById(R.id.toolbar);
        // The casts require the toolbar inside an AppBarLayout, the drawer inside this
        // DrawerLayout and app_bar_layout inside a FrameLayout. A missing id throws
        // NullPointerException.
        AppBarLayout.LayoutParams appToolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        appToolbarLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

        // With HUD ALWAYS_OFF, only the toolbar top margin is set.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF) {
            // force drawer to be correct in case there is a soft nav bar
            View drawer = findViewById(R.id.drawer);
            DrawerLayout.LayoutParams drawerLayoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();

            View appBarLayout = findViewById(R.id.app_bar_layout);
            FrameLayout.LayoutParams appBarLayoutParams = (FrameLayout.LayoutParams) appBarLayout.getLayoutParams();

            drawerLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

            int softNavSize = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);

            // Margins and drawer padding are cleared first, then set for the current soft nav bar
            // position; any other position leaves them cleared.
            drawerLayoutParams.bottomMargin = 0;
            appBarLayoutParams.leftMargin = 0;
            appBarLayoutParams.rightMargin = 0;
            drawer.setPadding(0, 0, 0, 0);
            switch (_deviceUtils.getSoftNavigationBarPosition(_activity)) {
                case RIGHT:
                    appBarLayoutParams.leftMargin = 0;
                    appBarLayoutParams.rightMargin = softNavSize;
                    drawer.setPadding(0, 0, 0, 0);
                    break;
                case LEFT:
                    appBarLayoutParams.leftMargin = softNavSize;
                    appBarLayoutParams.rightMargin = 0;
                    drawer.setPadding(softNavSize, 0, 0, 0);
                    break;
                case BOTTOM:
                    drawerLayoutParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(_activity);
                    break;
            }
        }
    }

}
