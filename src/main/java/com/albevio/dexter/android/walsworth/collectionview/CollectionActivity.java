/*
 * Runs the collection screen. A drawer layout holds a toolbar, a HUD controller and a
 * CollectionFragment, and the fragment is replaced on the fragment back stack as the user
 * navigates. onCreate builds the chrome, the drawer toggle and the first fragment. The fragment
 * later hands its CollectionContext back through setCollectionContext, which feeds the drawer and
 * runs any navigation held in the static _navToUri. Requests from intents, the drawer, the up
 * button and the back key end in navigateTo, which either restarts the task or commits a new
 * fragment with shared-element transitions. Orientation and multi-window size checks decide,
 * through shouldRecreate and a once-only recreate guard, whether the activity rebuilds itself.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment;
import com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment;
import com.albevio.dexter.android.walsworth.browseview.view.ImageCardView;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionScrollPositionManager;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.HudViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAt;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory;
import com.albevio.dexter.android.walsworth.collectionview.drawer.DrawerMenuItem;
import com.albevio.dexter.android.walsworth.collectionview.drawer.DrawerView;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallDialogFragment;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.library.settings.SettingsActivity;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.enums.Orientation;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.placeholder.TestActivity;
import com.albevio.dexter.android.walsworth.preflightview.PreflightModel;
import com.albevio.dexter.android.walsworth.preflightview.PreflightNavigator;
import com.albevio.dexter.android.walsworth.push.DpsFcmListenerService;
import com.albevio.dexter.android.walsworth.push.PushService;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.socialshare.SocialShareService;
import com.albevio.dexter.android.walsworth.transition.SimpleTransitionListener;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.GenerateCoverageReport;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A page that reflects the layout of a Collection, reusing code previously used for the Browse
 * View. It is created for each Collection.
 */
public class CollectionActivity extends DpsActivity implements SearchView.OnQueryTextListener {
    /**
     * These are assigned by the constructor's inject call before any lifecycle callback runs. They
     * are package-private so the inject adapter in this package can assign them directly.
     */
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject BackgroundExecutor _executor;
    @Inject ViewFactory _viewFactory;
    @Inject SettingsService _settingsService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreflightModel _preflightModel;
    @Inject CollectionEvents _collectionEvents;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SocialShareService _socialShareService;
    @Inject SearchEvents _searchEvents;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject PushService _pushService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;

    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _drawerLayout = null;
    protected DrawerView _drawerView = null;

    /**
     * The fragment currently in front. navigateTo replaces it and onBackPressed looks it up again
     * by tag. onOptionsItemSelected, onKeyDown, getCollectionElementInFocus and navigateToParent
     * dereference it directly, so they assume it is set.
     */
    private CollectionFragment _fragment = null;
    private HudViewController _hudController;
    /**
     * Set by onDown when a touch hides a visible HUD. The single tap that follows then does not
     * show the HUD again straight away.
     */
    private boolean _hudAlreadyHidden = false;

    /**
     * Only set on versions below Lollipop, in onSupportActionModeStarted and
     * onSupportActionModeFinished. On later versions it stays false.
     */
    private boolean _isSupportActionModeActive = false;
    private boolean _isDrawerDisabled = false;

    private ActionMode _actionMode = null;

    /**
     * Static, so a pending navigation URI is shared by every instance and survives recreation.
     * onResume or setCollectionContext consumes it once a CollectionContext exists and clears it
     * after use.
     */
    private static Uri _navToUri = null;
    private CollectionContext _collectionContext;
    private BroadcastReceiver _socialShareReceiver;
    /**
     * Random per-instance id appended to the broadcast action. It is also passed into the share
     * intent, so only this activity's receiver logs the share.
     */
    private String _socialShareReceiverId;
    private Menu _menu;
    private View _preflightMyProjectsButton;
    private TextView _previewModeLabel;
    /**
     * Three states: null until activityInWrongOrientationFromApp first runs, then the cached
     * result. Caching means setOrientation is applied at most once per instance.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Usable screen size and orientation captured in onCreate. They are the baseline that the
     * multi-window and device orientation checks compare against.
     */
    private Dimension _activityDimension = null;
    private Orientation _activityOrientation = null;
    /**
     * Once true it stays true inside shouldRecreate. Only onConfigurationChanged resets it, when a
     * resize has settled. The overridden recreate proceeds only while it is true.
     */
    private boolean _shouldRecreate = false;
    /**
     * Ensures super.recreate runs at most once for this instance.
     */
    private boolean _calledRecreate = false;

    /**
     * Query of the last handled search intent. onNewIntent uses it to drop an identical repeat,
     * and onQueryTextChange clears it when the text diverges.
     */
    private String _lastSubmittedSearchQuery = null;

    /**
     * Drawer state waiting to be applied. It is applied once a CollectionContext is available and
     * then set to null, so it is never applied twice.
     */
    private Parcelable _drawerSavedState = null;

    /**
     * Bundle received in onCreate. It is copied into outState if the activity is saved before any
     * fragment exists, for example after onCreate returned early for the wrong orientation.
     */
    private Bundle _savedInstanceState = null;

    // Signal handler for when accounts are refreshed
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler =
            new Signal.Handler<List<MasterAccount>>() {
        // Runs the preflight permission check each time the account list is refreshed. onStart
        // registers it in preflight mode and onStop removes it.
        @Override
        public void onDispatch(List<MasterAccount> data) {
            checkAndRevokePreflightAccess();
        }
    };

    /* finish the action mode when the focused element changes */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>>
            _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
                    // Only scrollPosition changes are examined. Both values are cast to
                    // CollectionScrollPosition and their focus indices compared, so a scroll that
                    // keeps the same focused index leaves the action mode open.
                    if ("scrollPosition".equals(data.getPropertyName())) {
                        int oldPosition = ((CollectionScrollPosition)data.getNewValue()).getFocusIndex();
                        int newPosition = ((CollectionScrollPosition)data.getOldValue()).getFocusIndex();
                        if (oldPosition != newPosition && _actionMode != null) {
                            _actionMode.finish();
                        }
                    }
                }
    };

    public CollectionActivity() {
        // Injection happens here, before onCreate, so every @Inject field is ready when the
        // lifecycle callbacks use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionActivity@%x init", hashCode());
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before any content is added to the window, so this
        // runs before super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        /*
         * super.onCreate(savedInstanceState) will restore fragment state.
         * The savedInstanceState is kept so it can be written back if the activity is saved
         * before the _fragment is instantiated.
         */
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // warmLaunch is written only by onSaveInstanceState, so finding it marks a recreated
            // instance, for example after rotation, and the static rotating flag on
            // CollectionScrollPositionManager is set.
            if (savedInstanceState.getBoolean("warmLaunch", false)) {
                CollectionScrollPositionManager.IS_ROTATING = true;
            }
            _savedInstanceState = savedInstanceState;

            _drawerSavedState = savedInstanceState.getParcelable("drawer_state");
        }

        // Styles are initialised before customizeChrome and shouldHideDrawer query the
        // customization.
        _chromeCustomization.initStyles();
        customizeChrome();

        // Disable the drawer if the chrome customization says so
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // When this instance is not the task root, a launcher MAIN intent or the finish action
        // ends it at once. The early return leaves the layout, fragment and receiver unset, and
        // onDestroy and onSaveInstanceState check those for null.
        if (!isTaskRoot()) {
            Intent intent = getIntent();

            String action = intent.getAction();

            // Finish if this is a launcher start while another task root exists
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }

            // navigateTo(Uri) sends this action when the activity is stopped, so an instance
            // started that way in an existing task finishes here without building any views.
            if ("dps.action.finish".equals(action)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // Check and set device orientation for the very first time here.
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);
        // Captured before the orientation check so later comparisons have a baseline. If the
        // activity is in the wrong orientation, setup stops here and onStart or
        // onConfigurationChanged decides on recreation. _hudController, _fragment and
        // _drawerToggle then stay null.
        _activityOrientation = _deviceUtils.getCurrentOrientation();
        if (activityInWrongOrientation()) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
            return;
        }

        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // Clears any gesture state left from a previous instance before touches reach
        // onTouchEvent.
        _gestureDetector.reset();

        _drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
        setContentView(_drawerLayout);

        Toolbar toolbar = (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _hudController = _controllerFactory.createHudViewController(this);

        // Set the volume button controls to media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The HUD controller needs the drawer layout so it can coordinate its visibility with the
        // drawer.
        _hudController.setCollectionDrawerLayout(_drawerLayout);

        // The toggle keeps the HUD locked visible while the drawer is open or being dragged,
        // unlocks it once the drawer has closed, and hides the soft keyboard when the drawer
        // finishes opening.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout,
                R.string.openDrawer, R.string.closeDrawer) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                _hudController.unlock();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                _hudController.lockShown(); // Keep the hud visible when the drawer is open
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }

            /** Called when a drawer is partially open (but not completely). */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset){
                super.onDrawerSlide(drawerView, slideOffset);

                // An offset of 0 means fully closed. Any positive offset, even 0.01 during the
                // start of a drag, locks the HUD shown.
                if (slideOffset > 0f) {
                    _hudController.lockShown();
                } else {
                    _hudController.unlock();
                }
            }
        };


        // The toggle is both the drawer listener and the source of the menu button icon. Its
        // indicator is hidden when the chrome disables the drawer.
        _drawerLayout.setDrawerListener(_drawerToggle);

        // Disable the drawer icon when the drawer is hidden
        _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

        Intent intent = getIntent();

        // Navigation requested through the intent data
        if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction())) {
            // Intent data is read first, and a NAV_TO value found by CollectionViewUtils replaces
            // it below. Either way the URI waits in the static field until a CollectionContext
            // exists.
            _navToUri = getIntent().getData();
        }

        // Check if NAV_TO was used to configure a LoadAt.
        String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            // NAV_TO wins over the intent data navigation.
            _navToUri = Uri.parse(navTo);
        }

        // The same fragment_tag is used by putFragment in onSaveInstanceState, by replace in
        // navigateTo and by findFragmentByTag in onBackPressed. Passing savedInstanceState lets
        // the factory restore the saved fragment.
        _fragment = _viewFactory.createCollectionFragment(this,savedInstanceState, "fragment_tag");
        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) created _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();

        // Grab the view the drawer list will be in
        _drawerView = (DrawerView) findViewById(R.id.drawer_list_container);

        if (_drawerView != null) {
            // Set up the drawer's list view with items and click listener
            _drawerView.init();

            // If no context has been set yet, the saved drawer state stays pending and
            // setCollectionContext applies it later.
            if (_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);

                if (_drawerSavedState != null) {
                    _drawerView.setDrawerState(_drawerSavedState);
                    _drawerSavedState = null;
                }
            }
        }

        // Set up the preview mode label in the action bar
        _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
        if (_previewModeLabel != null) {
            // The label shows only for preview settings outside preflight. The margin call writes
            // back the label's existing margins unchanged.
            if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _previewModeLabel.setVisibility(View.VISIBLE);
            } else {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        // Set up the "My Projects" button for preflight
        _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
        if (_preflightMyProjectsButton != null) {
            // In preflight the button clears the same two preference keys that onBackPressed
            // clears at the root before going to the drawer activity. Outside preflight it is
            // hidden.
            if (MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _preflightMyProjectsButton.setVisibility(View.VISIBLE);

                _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear the preflight publication and orientation move on to the drawer
                        _preferencesService.setString("PreflightOrientation", null);
                        _preferencesService.setString("PreflightPublication", null);
                        PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                    }
                });
            } else {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }

        // Listener for social share events so we can log them
        _socialShareReceiver = new BroadcastReceiver() {
            // Only broadcasts whose package is this app's are logged. The chosen share target
            // comes from EXTRA_CHOSEN_COMPONENT and is reported together with the element in focus
            // at the time the broadcast arrives.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                    ComponentName cn = (ComponentName) intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    CollectionElement ce = getCollectionElementInFocus();
                    _socialShareService.sendAnalytics(cn, ce);
                }
            }
        };
        _socialShareReceiverId = UUID.randomUUID().toString();
        // The receiver is registered on the application context with an action unique to this
        // instance, and onDestroy unregisters it from the same context.
        getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));
    }

    /**
     * Applies the chrome customization to the window background and the status bar.
     */
    private void customizeChrome() {
        // The ARTICLE descriptor's backgroundColor becomes the window background, and the
        // STATUS_BAR_STYLE descriptor's colour becomes the status bar colour on API 21 and above.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect. A null
        // descriptor or colour leaves the theme's default.
        ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if (null != descriptor) {
            if (null != descriptor.backgroundColor) {
                getWindow().setBackgroundDrawable(new ColorDrawable(descriptor.backgroundColor));
            }
        }
        descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if (null != descriptor) {
            if (null != descriptor.backgroundColor) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(descriptor.backgroundColor);
                }
            }
        }
    }


    private boolean isPreviewFromPhoneGapServer() {
        Bundle extras = getIntent().getExtras();

        // Only the presence of the phonegapServer key counts, whatever its value. A true result
        // skips the preflight access checks in onCreate, onStart, onResume and onBackPressed.
        if (extras != null && extras.containsKey("phonegapServer")) {
            return true;
        }

        return false;
    }

    private void checkAndRevokePreflightAccess() {
        // The current publication's name is the id checked against the preflight model. If viewing
        // is not permitted, the prompt goes through runOnUiThread, which also covers calls that
        // come from the account-list signal handler.
        String publicationId = MainApplication.getPublication().getCurrent().getName();

        // If the user may not view the current publication, show the revoke access prompt
        if (!_preflightModel.isPublicationViewPermitted(publicationId)) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    /*
     * With the drawer disabled, the up arrow is shown for elements that are not top level collections.
     * Otherwise the drawer indicator is shown only for top level collections, or, without an element,
     * when the back stack is empty.
     */
    public void updateDrawerToggle(CollectionElement collectionElement) {
        // Does nothing before onCreate creates the toggle. For example, with the drawer enabled, a
        // null element and two back stack entries, the indicator is turned off. With an empty back
        // stack it is turned on.
        if (_drawerToggle != null) {
            if (_isDrawerDisabled) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (collectionElement == null || collectionElement.isTopLevelCollection()) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                }
            } else {
                if (collectionElement == null) {
                    _drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
                } else {
                    if (collectionElement.isTopLevelCollection()) {
                        _drawerToggle.setDrawerIndicatorEnabled(true);
                    } else {
                        _drawerToggle.setDrawerIndicatorEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This flag is how onCreate recognises a recreated instance.
        outState.putBoolean("warmLaunch", true); // indicates the Activity is being saved for rotation

        // With a fragment, its reference is stored under fragment_tag for the factory to restore.
        // The drawer state is captured only when the drawer is open and no state is already
        // pending, so a pending state is not overwritten.
        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);

            if (_drawerSavedState == null && _drawerLayout != null && _drawerView != null
                    && _drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                DpsLog.v(DpsLogCategory.DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
                _drawerSavedState = _drawerView.getDrawerState();
            }

            if (_drawerSavedState != null) {
                outState.putParcelable("drawer_state", _drawerSavedState);
            }
        } else {
            // Without a fragment, keep the previously saved state
            if (_savedInstanceState != null) {
                // Without a fragment, the bundle from onCreate is copied forward so the state
                // survives any number of early-returning recreations.
                outState.putAll(_savedInstanceState);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the drawer was open, re-open it and rerun setup behavior from onCreate() so that the user
        // can see the drawer reopened with the same elements it had displayed prior to reopening.
        if (_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null) {
            // _drawerSavedState is still set here only if onCreate could not apply it for lack of
            // a context. The drawer is opened and onDrawerOpened is called directly, so the HUD
            // lock and keyboard hiding happen at once.
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());
            _drawerLayout.openDrawer(Gravity.LEFT);
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        } else {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x NOT OPEN", hashCode());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When a recreate is due, the rest of onStart is skipped. In dual orientation, meaning
        // requested orientation USER, the delay is 1000 ms; otherwise it is 1 ms. Both go through
        // postOnUiThread rather than an immediate recreate.
        if (shouldRecreate()) {
            // Recreate with a longer delay in case of dual orientation.
            long delayMillis = isDualOrientation() ? 1000 : 1;
            recreateActivity(delayMillis);
        } else {
            // Analytics waits for the opt-in prompt when one is required. Otherwise
            // setPrivacyStatus is called with null.
            if (_analyticsTracker.isOptInDialogRequired()) {
                /* Show prompt before enabling analytics tracker in case the user opts out */
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            } else {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // Turn push notifications on/off to match user preference
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            /*
              Setup custom gesture listener for the HUD
              */
            _gestureListener.setRoot(this.getWindow().getDecorView());

            // Custom HUD gestures are installed only for DEFAULT visibility, the only mode in
            // which toggleHud acts. With the HUD visible, a tap is handled as follows. onDown
            // hides it and sets _hudAlreadyHidden. onSingleTapConfirmed then sees the flag and
            // returns false, so the HUD stays hidden. With the HUD hidden, onDown returns false
            // and the tap toggles the HUD to shown.
            if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
                // A touch down hides a visible hud; a single tap toggles it if it was not just hidden.
                _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        _hudAlreadyHidden = false;
                        if (_hudController != null && _hudController.isVisible()) {
                            _hudController.hide();

                            _hudAlreadyHidden = true;

                            return true;
                        }

                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Any confirmed tap also dismisses the soft keyboard and clears focus,
                        // whether or not the HUD toggles.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null && getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            getCurrentFocus().clearFocus();
                        }

                        if (_hudController != null && !_hudAlreadyHidden) {
                            toggleHud();

                            return true;
                        }

                        return false;
                    }
                });
            }

            // Registered only outside the remote-server preview, matching the permission checks in
            // onCreate and onResume.
            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The permission is checked again on every resume, so access revoked while the activity
        // was in the background is caught.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // Deferred navigation.
        if (_navToUri != null && _collectionContext != null) {
            // Navigation deferred until resume runs here once a context exists, and the shared
            // static is cleared.
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }

        // Resets the HUD state each time the activity resumes.
        if (_hudController != null) {
            _hudController.resetState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removal matches the registration in onStart.
        if (MainApplication.isPreflight()) {
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }

    public void onDrawerItemSelected(DrawerMenuItem selectedItem) {
        switch (selectedItem.type) {
            // The navigation is posted with a 155 ms delay, while closeDrawer at the end of this
            // method runs straight away.
            case COLLECTION_ELEMENT:
                // close the drawer and then transition to the selected TLC item
                final CollectionElement navTo = (CollectionElement) selectedItem.extra;

                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155, false);
                break;

            case SETTINGS:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case SIGN_IN:
                // A signed-in user is signed out. Web view sign-in needs a network connection and
                // otherwise shows an alert. Anything else uses the native sign-in dialog.
                if (_authenticationModel.isSignedIn()) {
                    // if signed in, we sign out if they select the sign out link
                    _authenticationModel.signOut();
                } else if (_authenticationModel.isAuthenticationUsingWebView()) {
                    if (_networkUtils.isOnline()) {
                        // show the sign in dialog
                        WebViewAuthenticationFragment.showAuthenticationDialog(this);
                    } else {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.authenticationNoNetwork)
                                .setPositiveButton(R.string.alert_ok, null)
                                .create().show();
                    }
                } else {
                    // use native authentication
                    NativeAuthenticationFragment.showAuthenticationDialog(this);
                }
                break;

            case TEST_ACTIVITY:
                // Uses the application's current activity as the intent's context instead of this
                // instance.
                Intent i = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(i);
                break;

            default:
                // Unknown item types return without closing the drawer.
                return;
        }

        // Reached after every handled item type, including the posted navigation, so the drawer
        // starts closing before that runnable fires.
        _drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch not consumed by a child view goes to the gesture detector, and its result is
        // returned as whether the event was handled.
        return _gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resource logging and bitmap release happen only when the activity is really finishing,
        // not when it is destroyed for recreation.
        if (this.isFinishing()) {
            _rendererFactory.logResourceInformation();

            _bitmapFactory.releaseResources();
        }

        if (_hudController != null) {
            _hudController.onDestroy();
        }

        if (_socialShareReceiver != null) {
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }

        // Each piece of teardown is guarded because onCreate can return before creating the HUD
        // controller, the receiver or the drawer view.
        if (_drawerView != null) {
            _drawerView.getDrawerAdapter().onDestroy();
        }

        /* The opt-in dialog may still be waiting for a user response,
         so dismiss it to prevent a memory leak. */
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreateOptionsMenu()", getClass().getSimpleName(), hashCode());

        // The orientation result from the app is cached, so this returns the same answer onCreate
        // saw. When that part is true onCreate returned before creating _hudController, and this
        // early return keeps the menu setup below from using it.
        if (activityInWrongOrientation()) {
            /*
             * Bail, activity is about to be recreated for rotation, do not create the menu.
             */
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_article, menu);

        _menu = menu;
        _hudController.setActionBarMenu(menu);

        // The six debug items use group 1 and ids 1 to 6, which onOptionsItemSelected matches by
        // id.
        if (MainApplication.isPerformance()) {
            menu.add(1, 1, 0, "Enable Performance Log");
            menu.add(1, 2, 1, "Disable Performance Log");
            menu.add(1, 3, 2, "Write Performance Log");
            menu.add(1, 4, 3, "Delete Performance Log");
            menu.add(1, 5, 4, "Write Network Log");
            menu.add(1, 6, 5, "Write Code Coverage Data");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment gets the item first, then the drawer toggle, and only then the items
        // handled here. Anything still unhandled goes to the superclass.
        boolean handledCollectionFragment = false;
        if (_fragment != null && _fragment.onOptionsItemSelected(item)) {
            handledCollectionFragment = true;
        }

        boolean handledDrawer = false;
        if (!handledCollectionFragment && _drawerToggle.onOptionsItemSelected(item)) {
            handledDrawer = true;
        }

        if (handledCollectionFragment || handledDrawer) {
            return true;
        }

        // Handle our generic items
        int id = item.getItemId();
        // Up records an UP referral for the focused element. With an empty back stack it goes to
        // the first viewable element of the drawer collection's leading chunk; otherwise it pops
        // one entry. It returns true even when nothing navigates.
        if (id == android.R.id.home) {
            // handle up button from ACTION_BAR
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
            }
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // navigate to the first viewable element of the drawer collection's leading chunk
                if (collectionContext != null) {
                    Collection collection = collectionContext.getDrawerCollection();
                    // A shell collection has no populated leading chunk yet, so skip it
                    if (!collection.isShell()) {
                        // The leading chunk may not be ready yet, so skip any navigation if there is no
                        // viewable element in it.
                        ISignalingPagedChunk chunk = collection.getLeadingChunk();
                        if (chunk != null) {
                            // The viewable elements are copied into a new list before the
                            // emptiness check and the read at index 0.
                            ArrayList<CollectionElement> viewableElements = new ArrayList<>(chunk.getViewableElements());
                            if (!viewableElements.isEmpty()) {
                                navigateToTlcElement(viewableElements.get(0));
                            }
                        }
                    }
                }
            } else {
                // if the backstack is not empty, pop just one thing off it
                onBackPressed();
            }
            return true;
        } else if (id == R.id.social_share_button) {
            actionSocialShare();
            return true;
        } else if (id == R.id.refresh_button) {
                refreshCollection();
                return true;
        } else if (id == 1) {
            // Ids 1 to 6 are the performance debug items added in onCreateOptionsMenu.
            PerformanceLogger.isPerformanceLogEnabled = true;
            return true;
        } else if (id == 2) {
            PerformanceLogger.isPerformanceLogEnabled = false;
            return true;
        } else if (id == 3) {
            PerformanceLogger.writePerformanceMetricToFile();
            return true;
        } else if (id == 4) {
            PerformanceLogger.deletePerformanceMetricFile();
            return true;
        } else if (id == 5) {
            PerformanceLogger.writeNetworkLog();
            return true;
        } else if (id == 6) {
            GenerateCoverageReport.write();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // If the current collection element is an article, and social sharing is enabled for the publication,
    // invoke the sharing service with that article.
    public void actionSocialShare() {
        // Nothing happens without a focused element and a publication reference. The share intent
        // carries _socialShareReceiverId, which links the later analytics broadcast back to this
        // instance's receiver.
        CollectionElement collectionElement = getCollectionElementInFocus();
        UnversionedReference<Publication> publicationRef = _collectionContext != null ? _collectionContext.getPublication() : null;

        if (collectionElement != null && publicationRef != null) {
            Publication publication = publicationRef.getCurrent();
            ContentElement ce = collectionElement.getContentElement();

            if (publication != null && publication.isSocialSharingEnabled() && ce instanceof Article) {
                startActivity(_socialShareService.getShareIntent(getApplicationContext(), collectionElement, _socialShareReceiverId));
            } else {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Social sharing only available for articles");
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextChange(): %s", getClass().getSimpleName(), hashCode(), newText);
        
        // If the text changed and it is different than the last search that was executed, we should clear out the search query so that the same
        // query can be repeated.
        if ((newText == null || (!newText.equals(_lastSubmittedSearchQuery)))) {
            // For example, submit "cat" and the stored query is "cat". Typing "cats" clears it, so
            // editing back to "cat" and submitting runs the search again. A null text also clears
            // it. Returning false leaves SearchView's default handling in place.
            _lastSubmittedSearchQuery = null;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", getClass().getSimpleName(), hashCode(), query);
        // Returning false leaves the submit to SearchView's default handling. The search itself is
        // processed when the ACTION_SEARCH intent reaches onNewIntent.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onNewIntent()", getClass().getSimpleName(), hashCode());

        // A NAV_TO value is stored before the branches below, so it is kept whichever branch runs.
        // Branch order: search when the publication enables it, preflight publication change, push
        // source, and otherwise sideloading.
        String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() navTo: %s", navTo);
            _navToUri = Uri.parse(navTo);
        }

        // First, check if the intent is a Search Intent
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) &&
                MainApplication.getPublication().getCurrent().isSearchEnabled()) {
            // A search needs a context and a non-null query, and logs and returns otherwise.
            String query = intent.getStringExtra(SearchManager.QUERY);
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, query);

            if (_collectionContext == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "CollectionContext was null when handling a search.");
                return;
            }
            if (query == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Search query was null");
                return;
            }
            // If the search being executed is the same as the previous submitted search query,
            // we shouldn't do anything.
            if (query.equals(_lastSubmittedSearchQuery)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Search query did not change from the previous " +
                        "submission. Ignoring search.");
                return;
            }

            // A query equal to the last handled one has already returned above. A new query is
            // recorded, and collection events are told to ignore the next view. The search term
            // and execution are then tracked against the current element before navigating to the
            // LoadAt from the intent.
            _lastSubmittedSearchQuery = query;
            _collectionEvents.ignoreNextView();
            _searchEvents.setSearchTerm(query);
            _searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);

            // navigate to the requested article
            navigateTo(loadAt, null, false);

        // In preflight, recreate the activity when a different publication was selected
        } else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            // The current name stays null when the selected publication is null or no context
            // exists. If "A" is selected and "B" is current, the activity is reset. If both are
            // null, nothing happens.
            String selectedPublication = intent.getExtras().getString("PreflightPublication");

            String currentPublication = null;
            if (selectedPublication != null && _collectionContext != null) {
                UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
                if (publicationRef != null) {
                    Publication publication = publicationRef.getCurrent();
                    if (publication != null) {
                        currentPublication = publication.getName();
                    }
                }
            }

            if (!Objects.equals(currentPublication, selectedPublication)) {
                resetAndRecreateActivity();
            }
        } else if (intent.hasExtra(DpsFcmListenerService.INTENT_SOURCE) &&
                intent.getStringExtra(DpsFcmListenerService.INTENT_SOURCE).equals(DpsFcmListenerService.PUSH)) {
            // A push intent only replaces the stored intent, so later getIntent calls see the push
            // extras.
            setIntent(intent);
        } else {
            // In this last branch only a sideloading LoadAt causes navigation. Other LoadAt types
            // and a null LoadAt are ignored.
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            if (loadAt != null) {
                if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                    navigateTo(loadAt, null, false);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When a recreate is pending and the mismatch persists, the activity recreates at once if
        // resumed, otherwise after a 1 ms post. If the orientation and size now match again, the
        // sticky flag is cleared, which cancels the pending recreate.
        if (shouldRecreate()) {
            if (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow()) {
                // If activity is currently in view, recreate immediately. If activity is not in view,
                // delay the recreate.
                if (isActivityResumed()) {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", hashCode());
                    recreateActivity(0);
                } else {
                    DpsLog.w(DpsLogCategory.ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.", hashCode());
                    recreateActivity(1);
                }
            } else {
                // Resize is completed. Reset the recreate flag.
                _shouldRecreate = false;
            }
        }

        // Forward the new configuration to the drawer toggle
        if (_drawerToggle != null) {
            // The toggle gets every configuration change, and the null check covers an onCreate
            // that returned early.
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public boolean shouldRecreate() {
        // Evaluated only while the flag is false, so a true result sticks. It requires a started
        // activity, an interactive screen, and a wrong orientation or a changed multi-window size.
        if (!_shouldRecreate) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isInteractive;
            // isInteractive exists from API 20. Older versions fall back to isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isInteractive = powerManager.isInteractive();
            } else {
                isInteractive = powerManager.isScreenOn();
            }

            _shouldRecreate = !isActivityStopped()
                    && isInteractive
                    && (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - shouldRecreate=%s", getClass().getSimpleName(), hashCode(),
                _shouldRecreate);
        return _shouldRecreate;
    }

    /**
     * Compares the dimension the activity was created with to the current usable screen dimension.
     *
     * @return true if the dimension of the activity has changed in multi window mode
     */
    private boolean isActivityDimensionChangedInMultiWindow() {
        boolean isDimensionChanged = false;
        // Only applies on API 24 and above in multi-window mode. For example, created at 1080x960
        // and now 1080x1440 gives true. The same size gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                isInMultiWindowMode()) {
            Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s", !_activityDimension.equals(currentDimension));
            if (_activityDimension.width != currentDimension.width
                    || _activityDimension.height != currentDimension.height) {
                isDimensionChanged = true;
            }
        } else {
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:false");
        }
        return isDimensionChanged;
    }

    private boolean activityInWrongOrientation() {
        return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
    }

    /**
     * Applies the app's orientation once and remembers whether the activity was in the wrong
     * orientation; in multi window mode it is never considered wrong.
     *
     * @return if the current activity is in wrong orientation
     */
    private boolean activityInWrongOrientationFromApp() {
        // setOrientation is applied once and its result cached. On API 24 and above, a true result
        // is turned into false while in multi-window mode, so a resized window is never judged
        // wrong by this check.
        if (_activityInWrongOrientation == null) {
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);
            /*
             * Only reset the value to false in a multiwindow mode.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && _activityInWrongOrientation) {
                _activityInWrongOrientation = !isInMultiWindowMode();
            }
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    /**
     * This method compare the device's current orientation with current activity's orientation for
     * DUAL mode only or multi window mode.
     *
     * @return return true if current activity orientation is in wrong orientation
     */
    private boolean activityInWrongOrientationFromDevice() {
        boolean isOrientationWrong = false;
        // Only checked in dual orientation or in multi-window mode. It compares the orientation
        // captured in onCreate with the current one. In any other mode it returns false.
        if (isDualOrientation() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        isInMultiWindowMode())) {
            if (_activityOrientation != _deviceUtils.getCurrentOrientation()) {
                isOrientationWrong = true;
            }
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from device:%s", isOrientationWrong);
        return isOrientationWrong;
    }

    private boolean isDualOrientation() {
        // Dual orientation means the activity lets the user's rotation decide.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Removes all fragments and recreates the activity, used in preflight
     * after a different publication is selected.
     */
    private void resetAndRecreateActivity() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - resetAndRecreateActivity()", getClass().getSimpleName(), hashCode());
        // Posted with a 1 ms delay. All fragments are removed in one transaction, and entries that
        // getFragments reports as null are skipped.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();

                List<Fragment> fragmentList = fragmentManager.getFragments();
                if (fragmentList != null){
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    for (Fragment fragment : fragmentList){
                        if(fragment != null){
                            fragmentTransaction.remove(fragment);
                        }
                    }
                    fragmentTransaction.commit();
                }

                _fragment = null;

                // Setting the flag first lets the overridden recreate go through, unless it has
                // already run for this instance.
                _shouldRecreate = true;
                recreate();
            }
        }, 1, false);
    }

    /**
     * Recreates the activity, immediately when delayMillis is 0, otherwise posted on the UI thread
     * after the given delay.
     * @param delayMillis delay before recreating
     */
    private void recreateActivity(long delayMillis) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - recreateActivity()", getClass().getSimpleName(), hashCode());
        // Drawer layout is suppressed before recreating. A delay of 0 recreates synchronously. Any
        // other value posts the call, so it happens after the current message finishes.
        if (_drawerView != null) {
            // Suppress the drawer layout while the activity is being recreated
            _drawerView.setSuppressLayout(true);
        }
        // Neither path sets _shouldRecreate, so the overridden recreate acts only if the flag is
        // already true.
        if (delayMillis == 0) {
            recreate();
        } else {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, delayMillis, false);
        }
    }

    /**
     * To avoid double call of recreate
     */
    @Override
    public void recreate() {
        // Only the first call made while _shouldRecreate is true reaches super.recreate. Later
        // calls, and calls while the flag is false, are dropped. A new instance starts with fresh
        // flags.
        if (!_calledRecreate && _shouldRecreate) {
            _calledRecreate = true;
            DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - CALLING RECREATE", getClass().getSimpleName(), hashCode());
            super.recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // Timing starts here and ends at the bottom of the method, around both branches.
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }
        // Make the transition view of the current fragment visible
        if (_fragment != null && _fragment.getTransitionView() != null) {
            // Makes the current fragment's transition view visible before the back navigation.
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        // Close any open drawers first
        _drawerLayout.closeDrawers();

        // In preflight at the root of the back stack, back goes to the drawer activity instead of
        // the superclass, clearing the same two preference keys as the My Projects button.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()
                && !(getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            // Clear the preflight publication and orientation before moving on to the drawer
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            // super.onBackPressed pops one back stack entry or finishes the activity. The fragment
            // now in front is then found again by the shared tag.
            super.onBackPressed();
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) has _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            Bundle backButtonArgs = getBundleOnBackButtonPressed();
            // Tell the fragment now in front that it was reached through the back button
            _fragment = (CollectionFragment)getSupportFragmentManager().findFragmentByTag("fragment_tag");
            // setArguments replaces the fragment's arguments, including any load_at bundle, with
            // just the back button flag.
            if (_fragment != null) {
                _fragment.setArguments(backButtonArgs);
            }
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) update _fragment to %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            // The context of the fragment now in front becomes the activity's context, which
            // refreshes the drawer and drawer toggle.
            if (_fragment != null && _fragment.getCollectionContext() != null) {
                setCollectionContext(_fragment.getCollectionContext());
            }
        }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    private Bundle getBundleOnBackButtonPressed() {
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBoolean("isBackButtonPressed", true);
        return fragmentArguments;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let the navigation controller handle the back button first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back records a BACK referral and lets the navigation controller handle it first. A
            // true result consumes the key, so onBackPressed is not called. Assumes _fragment is
            // set.
            CollectionContext collectionContext = _fragment.getCollectionContext();

            if (collectionContext != null) {
                _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);

                if (collectionContext.getNavigationController() != null &&
                        collectionContext.getNavigationController().handleBackNavigation()) {
                    return true;
                }
            }
        }

        // Let the system handle other key events.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Populates accessibility events only on the first activity launch.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        // Only the first launch populates the event normally. The flag is cleared as it is read.
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }
        else {
            // Returning true reports the event as already fully populated, so nothing is added to
            // it.
            return true;
        }
    }

    /**
     * Force update the current collection.
     */
    private void refreshCollection() {
        // Refresh applies only when the focused element's content is a Collection. The shell check
        // and checkForUpdate run on the background executor.
        final CollectionElement element = getCollectionElementInFocus();
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }

    private CollectionElement getCollectionElementInFocus() {
        // The focus element comes from the fragment's scroll position manager, or null when the
        // fragment has no context. The fragment itself must be set.
        return _fragment.getCollectionContext() != null ? _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement() : null;
    }

    public HudViewController getHudViewController() {
        return _hudController;
    }

    public void setCollectionContext(CollectionContext context) {
        // The context must be non-null, because its element is read for the drawer toggle below.
        // Any pending drawer state is applied once and then cleared.
        _collectionContext = context;
        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity@%x setCollectionContext", hashCode());

        if (_drawerView != null){
            _drawerView.setCollectionContext(context);

            if (_drawerSavedState != null){
                _drawerView.setDrawerState(_drawerSavedState);
                _drawerSavedState = null;
            }
        }
        updateDrawerToggle(context.getCollectionElement());

        // handle any deferred nav to's
        if (_navToUri != null && !isActivityStopped()) {
            // Deferred navigation runs only when the activity is not stopped. Otherwise the URI
            // stays pending for onResume.
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    public void navigateTo(Uri navToUri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"CollectionActivity.navigateTo: %s", navToUri);

        // Handle navToUri
        if (!isActivityStopped() && _collectionContext != null) {
            // Handled immediately when running with a context, otherwise stored in the shared
            // static for onResume or setCollectionContext.
            _collectionContext.getNavigationController().handleNavToUri(navToUri);
        } else {
            // Defer navToUri till later
            _navToUri = navToUri;
        }

        // Handle activity being in stopped state
        if (isActivityStopped()) {
            // When stopped, a CollectionActivity is also launched with dps.action.finish in a new
            // task. onCreate finishes such an instance immediately if it is not the task root.
            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        // Any paywall dialog is dismissed on every call, whichever path was taken.
        PaywallDialogFragment.dismissDialog(this);
    }

    public void navigateTo(LoadAt loadAt, View sharedElementView) {
        // Keeps the current back stack.
        navigateTo(loadAt, sharedElementView, false);
    }

    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElementView, final boolean removeAllFromBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b",
                loadAt, removeAllFromBackStack);

        // Flushing starts a new task that clears the existing one, with the LoadAt as the load_at
        // extra. Both NO_ANIMATION and overridePendingTransition(0, 0) suppress the switch
        // animation.
        if (removeAllFromBackStack) {
            // Start a new task
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            overridePendingTransition(0, 0);
        } else {
            // If the current fragment is not resumed yet, the same call is retried once, through
            // runOnUiThread, when its resumed signal fires. No transaction is made now.
            if (_fragment != null && !_fragment.isResumed()) {
                // It is too early to navigate to the collection. Register a resume handler
                // to reattempt the navigation.
                _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                    @Override
                    public void onDispatch(Void data) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navigateTo(loadAt, sharedElementView, removeAllFromBackStack);
                            }
                        });
                    }
                });
            } else {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                // add  a new Fragment Transaction
                FragmentTransaction fTransaction = fragmentManager.beginTransaction();
                TransitionInflater inflater = TransitionInflater.from(this);

                // Android 5.0
                Transition moveTransition = null;
                // Before the swap, on Lollipop and above with a current fragment, the outgoing
                // fragment fades out after a delay equal to the move duration and fades in when it
                // is shown again. moveTransition stays null when there was no current fragment.
                if (_fragment != null && inflater != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    moveTransition = inflater.inflateTransition(android.R.transition.move);

                    // Fade out exit transition of current fragment, delayed by the move duration
                    Fade fadeOutTransition = new Fade();
                    fadeOutTransition.setStartDelay(moveTransition.getDuration());
                    _fragment.setExitTransition(fadeOutTransition);

                    // Fade in reenter transition of current fragment
                    Fade fadeInTransition = new Fade();
                    _fragment.setReenterTransition(fadeInTransition);
                }

                DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);

                // The field is reassigned before commit. The previous fragment remains on the back
                // stack and comes back through onBackPressed.
                _fragment = new CollectionFragment();

                if (inflater!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // only do it on Lollipop and above versions

                    if (sharedElementView != null) {
                        // An ImageCardView's transition view is shown for the animation. The
                        // listener on the return transition hides it again when that transition
                        // ends.
                        if (sharedElementView instanceof ImageCardView) {
                            ((ImageCardView) sharedElementView).showTransitionView();
                        }

                        _fragment.setSharedElementEnterTransition(moveTransition);
                        Transition descriptionTransition = inflater.inflateTransition(android.R.transition.move);
                        _fragment.setSharedElementReturnTransition(descriptionTransition);

                        descriptionTransition.addListener(new SimpleTransitionListener() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                // Once the transition is finished, hide the transition view
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ImageCardView) sharedElementView).hideTransitionView();
                                    }
                                });
                            }
                        });
                    }

                    // The listener reads _fragment when the move ends, so it hides the transition
                    // view of whichever fragment is current at that time.
                    if (moveTransition != null) {
                        moveTransition.addListener(new SimpleTransitionListener() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                // Once the transition is finished, hide the transition view
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _fragment.hideTransitionView();
                                    }
                                });
                            }
                        });
                    }
                }

                // Pass on LoadAt via bundle arguments
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);
                // A null LoadAt leaves the new fragment without arguments.
                if (loadAt != null) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("load_at", loadAt);
                    _fragment.setArguments(arguments);
                }

                // Share the transition view of the shared element with the new fragment
                if (sharedElementView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The shared element is the card's transition view, and its transition name is
                    // given to the new fragment so both ends of the transition match.
                    View transitionView = ((ImageCardView) sharedElementView).getTransitionView();
                    _fragment.setTransitionName(transitionView.getTransitionName());
                    fTransaction.addSharedElement(transitionView, transitionView.getTransitionName());
                }

                // Each in-place navigation adds one back stack entry, which onBackPressed, the up
                // button and NavToParentRunnable later pop.
                fTransaction.addToBackStack(null);

                // Uses the same fragment_tag that onBackPressed and onSaveInstanceState rely on.
                fTransaction.replace(R.id.collection_container, _fragment, "fragment_tag");
                DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", this.hashCode(), _fragment.hashCode());

                fTransaction.commit();
            }
        }
    }

    /**
     * Handles navigation to top level collection elements selected in the navigation drawer
     */
    private void navigateToTlcElement(CollectionElement tlcView) {
        // Assumes _fragment is set. Its context may be null, and in that case the else branch runs
        // with a null context in the LoadAt.
        CollectionContext fragmentContext = _fragment.getCollectionContext();

        // check to see if the current collection is the drawer collection
        if (fragmentContext != null && fragmentContext.getCollection().equals(fragmentContext.getDrawerCollection())) {
            // Already on the drawer collection: navigate in place, animating when the top-level
            // collection enables horizontal navigation, then clear the navigation controller's
            // back stack.
            NavigationController navController = fragmentContext.getNavigationController();
            Collection tlc = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
            boolean animationEnabled = tlc.isHorizontalNavigationEnabled();
            navController.navTo(tlcView, animationEnabled);
            navController.clearBackStack();
        } else { // we're either on an article or in a wrapped collection
            // Anywhere else, the top-level content's scroll position is set to the chosen
            // element's name and saved in the background. The activity is then restarted in a new
            // task at that content.
            CollectionElement collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();

            // Setup initial scroll position for the new collection
            collectionElement.setScrollPosition(
                    new CollectionScrollPosition(tlcView.getContentElement().getName()),
                    new NavigationController.ScrollDescriptor(this, false),
                    false
            );
            collectionElement.backgroundPersist();

            LoadAt loadAt = new LoadAt(
                    LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                    collectionElement.getId(),
                    fragmentContext
            );

            // true flushes the back stack through a new task instead of adding a fragment.
            navigateTo(loadAt, null, true);
        }
    }

    /**
     * The element is captured now, and the posted runnable then compares against it.
     */
    public void navigateToParent() {
        // we have to wait to grab the current collection element so that we don't potentially swap out a
        // collection context while the event bus is running
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()),
                0, false);
    }

    /**
     * Toggles the Actionbar visibility state
     */
    public void toggleHud() {
        // Only DEFAULT visibility allows toggling. Other modes just log, so the HUD stays as the
        // chrome configures it.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION,
                    "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s",
                    _chromeCustomization.getHudVisibility());
        } else if (_hudController != null) {
            _hudController.toggle();
        }
    }

    /**
     * Pops one back stack entry per run. If the front fragment still shows the captured element,
     * it posts itself again, repeating until the element changes or the back stack is empty.
     */
    private class NavToParentRunnable implements Runnable {

        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(final CollectionElement currentCollectionElement) {
            _currentCollectionElement = currentCollectionElement;
        }

        @Override
        public void run() {
            if (CollectionActivity.this.getSupportFragmentManager().getBackStackEntryCount() != 0) {
                CollectionActivity.this.onBackPressed();
            } else {
                // nothing to do
                return;
            }

            // Compares by reference against the element captured in navigateToParent.
            if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                //try again
                _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement),
                        0, false);
            }
        }
    }

    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    /**
     * Keeps the hud shown while the action mode is active; before Lollipop the action mode is
     * also finished when the focused element changes.
     * @param mode action mode
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

        // Before Lollipop, the action mode is remembered and ends when the focused element
        // changes, through the scroll position signal. On every version the HUD stays locked shown
        // until the mode finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (_fragment != null) {
                // close actionbar on scroll
                CollectionContext collectionContext = _fragment.getCollectionContext();

                if (collectionContext != null) {
                    collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                }
                _actionMode = mode;
                _isSupportActionModeActive = true;
            }
        }
        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

        // Undoes onSupportActionModeStarted: before Lollipop the scroll handler is removed and the
        // flag cleared. On every version the HUD is unlocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (_fragment != null){
                CollectionContext collectionContext = _fragment.getCollectionContext();

                if (collectionContext != null) {
                    collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                }
                _isSupportActionModeActive = false;
            }
        }
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }
}
