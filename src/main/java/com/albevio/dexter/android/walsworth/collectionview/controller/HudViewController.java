/*
 * Drives the collection screen's heads-up display by moving the app bar and switching the window's
 * fullscreen flag, and keeps the options menu in step with the element in focus. Shown state lives
 * in a visibility flag plus a lock counter: lockShown and unlock pair up, hide refuses while any
 * lock is held, and resetState clears them all. setCollectionDrawerLayout must run before showing
 * or hiding can move the bar. setActionBarMenu must run before search can open. A submitted query
 * is first offered to the activity and otherwise becomes a new ACTION_SEARCH intent.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.search.DpsSearchView;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

/**
 * Controls the heads-up display of a CollectionActivity: the toolbar (app bar) with its menu and
 * search view, and the status bar. With the DEFAULT hud visibility taps show and hide it; the
 * drawer and action modes lock it shown. ALWAYS_ON keeps it shown, ALWAYS_OFF hidden, and
 * STATUS_BAR_ONLY shows only the status bar.
 */
public class HudViewController {
	/**
	 * Used for both the slide-in and the slide-out, so a toggle takes the same time either way.
	 */
	private static final long ANIMATION_DURATION_MS = 200;
	/** Outside the ids 1 to 6 of the performance menu items. */
	private static final int SEARCH_MENU_ITEM_ID = 100;

	private final CollectionActivity _activity;
	private final ThreadUtils _threadUtils;
	private final ReferralMetrics _referralMetrics;
	private final BackgroundExecutor _executor;
	private final NetworkUtils _networkUtils;
	private final EntitlementService _entitlementService;
	private final AuthenticationModel _authenticationModel;
	private final ViewFactory _viewFactory;
	private final PreferencesService _preferencesService;
	private final DeviceUtils _deviceUtils;
	private final SearchEvents _searchEvents;
	private final FontUtils _fontUtils;
	private final ChromeCustomization _chromeCustomization;

	/**
	 * These view references stay null until setCollectionDrawerLayout or setActionBarMenu sets
	 * them, and every method that touches them checks for null first.
	 */
	private CollectionDrawerLayout _drawerLayout = null;
	private View _appBar = null;
	private Toolbar _toolbar = null;
	private Menu _menu = null;
	private MenuItem _searchItem = null;
	private DpsSearchView _searchView = null;

	/**
	 * Set at the start of setHudShown, so it holds the target state even while an animation is
	 * still running.
	 */
	private boolean _isVisible = true;
	/**
	 * Counts nested locks: if the drawer and an expanded search each lock, one unlock leaves 1 and
	 * hide still returns early.
	 */
	private int _lockCount = 0;

	public HudViewController(CollectionActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
			BackgroundExecutor executor, NetworkUtils networkUtils, EntitlementService entitlementService,
			AuthenticationModel authenticationModel, ViewFactory viewFactory, PreferencesService preferencesService,
			DeviceUtils deviceUtils, SearchEvents searchEvents, FontUtils fontUtils, ChromeCustomization chromeCustomization) {
		_activity = activity;
		_threadUtils = threadUtils;
		_referralMetrics = referralMetrics;
		_executor = executor;
		_networkUtils = networkUtils;
		_entitlementService = entitlementService;
		_authenticationModel = authenticationModel;
		_viewFactory = viewFactory;
		_preferencesService = preferencesService;
		_deviceUtils = deviceUtils;
		_searchEvents = searchEvents;
		_fontUtils = fontUtils;
		_chromeCustomization = chromeCustomization;
	}

	/**
	 * Takes the toolbar of the activity's drawer layout and applies the navigation bar style and
	 * the initial visibility.
	 */
	public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;
		// When the layout has no app_bar_layout, the toolbar itself is moved. When both are
		// missing, only the status bar follows the hud state.
		_toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);
		_appBar = drawerLayout.findViewById(R.id.app_bar_layout);
		if (_appBar == null) {
			_appBar = _toolbar;
		}

		ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		if (style != null && _toolbar != null) {
			if (style.backgroundColor != null) {
				_toolbar.setBackgroundColor(style.backgroundColor);
			}
			if (style.fontColor != null) {
				_toolbar.setTitleTextColor(style.fontColor);
			}
		}
		// Runs after the views are taken so the initial visibility and menu state apply to this
		// layout.
		resetState();
	}

	public boolean isVisible() {
		return _isVisible;
	}

	/**
	 * Shows the hud and keeps it shown until a matching unlock.
	 */
	public void lockShown() {
		// The count rises even when show then does nothing under ALWAYS_OFF or STATUS_BAR_ONLY, so
		// each lock still needs its unlock.
		_lockCount++;
		show();
	}

	public void unlock() {
		// Ignoring an unmatched unlock keeps the count from going negative, which would take extra
		// locks before isLocked turned true.
		if (_lockCount > 0) {
			_lockCount--;
		}
	}

	public boolean isLocked() {
		return _lockCount > 0;
	}

	public void toggle() {
		// When hide or show returned early, the flag is unchanged, so the next toggle tries the
		// same direction again.
		if (_isVisible) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Hides the hud, unless it is locked or the hud visibility keeps it on.
	 */
	public void hide() {
		ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();
		if (isLocked() || visibility == ChromeCustomization.HudVisibility.ALWAYS_ON) {
			return;
		}
		if (_searchItem != null && _searchItem.isActionViewExpanded()) {
			// Leaving the hud while searching would leave the keyboard up with no search view.
			return;
		}
		setHudShown(false, true);
	}

	public void show() {
		ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();
		// In these modes the bar never slides in; the status bar for STATUS_BAR_ONLY is restored
		// only by resetState.
		if (visibility == ChromeCustomization.HudVisibility.ALWAYS_OFF
				|| visibility == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
			return;
		}
		setHudShown(true, true);
	}

	/**
	 * Drops all locks and returns to the initial visibility of the hud visibility mode; the menu is
	 * brought up to date (sign-in state, focus element).
	 */
	public void resetState() {
		_lockCount = 0;
		ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();
		boolean shown = visibility != ChromeCustomization.HudVisibility.ALWAYS_OFF
				&& visibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY;
		// For STATUS_BAR_ONLY this first sets fullscreen through setHudShown(false), and the next
		// step clears it again, leaving only the status bar visible.
		setHudShown(shown, false);
		if (visibility == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
			setStatusBarShown(true);
		}
		// Returns at once when the menu has not been created yet; setActionBarMenu calls it again
		// later.
		updateMenuItems();
	}

	private void setHudShown(boolean shown, boolean animate) {
		_isVisible = shown;
		if (_appBar != null) {
			// Hiding moves the bar past its own bottom edge: with height 56 and top 24 the target
			// is -80, fully above the screen.
			float target = shown ? 0f : -(_appBar.getHeight() + _appBar.getTop());
			// Stops any running slide so a quick hide then show does not leave two animations
			// fighting over translationY.
			_appBar.animate().cancel();
			if (animate) {
				if (shown) {
					// Made visible before sliding in because a finished hide left it INVISIBLE.
					_appBar.setVisibility(View.VISIBLE);
					_appBar.animate().translationY(target).setDuration(ANIMATION_DURATION_MS).setListener(null).start();
				} else {
					_appBar.animate().translationY(target).setDuration(ANIMATION_DURATION_MS)
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									// Re-checks the flag because a show may have been requested
									// after this hide began.
									if (!_isVisible) {
										_appBar.setVisibility(View.INVISIBLE);
									}
								}
							}).start();
				}
			} else {
				// Without animation the bar jumps straight to its end position and visibility.
				_appBar.setTranslationY(target);
				_appBar.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
			}
		}
		// The status bar follows the hud in every path, animated or not.
		setStatusBarShown(shown);
	}

	private void setStatusBarShown(boolean shown) {
		Window window = _activity.getWindow();
		if (window == null) {
			return;
		}
		if (shown) {
			// FLAG_FULLSCREEN hides the status bar; clearing it brings the bar back.
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	// Menu and search
	//----------------------------------------------------------------------------------------------

	/**
	 * Takes the activity's options menu: adds the search item (when the publication allows search)
	 * and shows the share and refresh items as the focus element allows.
	 */
	public void setActionBarMenu(Menu menu) {
		_menu = menu;
		// Cleared first so that a publication without search leaves no stale item behind for
		// openSearchView.
		_searchItem = null;
		_searchView = null;

		Publication publication = getPublication();
		if (publication != null && publication.isSearchEnabled()) {
			_searchView = new DpsSearchView(_activity);
			_searchView.setQueryHint(_activity.getString(android.R.string.search_go));
			_searchView.setOnQueryTextListener(_queryTextListener);
			// Order 0 puts search ahead of items with higher order values.
			_searchItem = menu.add(Menu.NONE, SEARCH_MENU_ITEM_ID, 0, android.R.string.search_go);
			_searchItem.setIcon(android.R.drawable.ic_menu_search);
			// The icon stays in the bar and expands into the search view, which collapses again on
			// back.
			_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			_searchItem.setActionView(_searchView);
			_searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// While the search view is expanded, the hud is held shown; the matching
					// unlock comes on collapse.
					lockShown();
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					unlock();
					return true;
				}
			});
			// Registered so the chrome customization can style the search view.
			_chromeCustomization.registerGenericView(ChromeViewType.SEARCH, _searchView);
		}

		ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		if (style != null && style.fontColor != null) {
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate keeps the tint from spreading to other users of the same drawable.
					icon.mutate().setColorFilter(style.fontColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		updateMenuItems();
	}

	/**
	 * Share is offered for articles when the publication allows social sharing; refresh for
	 * collections.
	 */
	private void updateMenuItems() {
		if (_menu == null) {
			return;
		}
		// No focus fragment or context yields a null focus, which hides share and shows refresh.
		CollectionContext context = _activity.getFocusCollectionFragment() != null
				? _activity.getFocusCollectionFragment().getCollectionContext() : null;
		CollectionElement focus = context != null ? context.getCollectionElementInFocus() : null;
		Publication publication = getPublication();

		MenuItem share = _menu.findItem(R.id.social_share_button);
		if (share != null) {
			// With an article in focus but social sharing off, neither share nor refresh is shown.
			share.setVisible(focus != null && focus.getContentElement() instanceof Article
					&& publication != null && publication.isSocialSharingEnabled());
		}
		MenuItem refresh = _menu.findItem(R.id.refresh_button);
		if (refresh != null) {
			refresh.setVisible(focus == null || !(focus.getContentElement() instanceof Article));
		}
	}

	/**
	 * Opens the search view in the toolbar (navto ApplicationViewState/search).
	 */
	public void openSearchView() {
		// Null when the menu is not set yet or the publication has search disabled.
		if (_searchItem == null) {
			DpsLog.w(DpsLogCategory.ACTIVITY, "Search is not available for this publication.");
			return;
		}
		// Under ALWAYS_OFF show does nothing, yet expanding still locks the hud through the expand
		// listener.
		show();
		_searchItem.expandActionView();
		_searchView.requestFocus();
	}

	private final SearchView.OnQueryTextListener _queryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// The activity gets the query first; a true result from it ends handling here.
			if (_activity.onQueryTextSubmit(query)) {
				return true;
			}
			// A blank query is consumed so nothing is started.
			if (query == null || query.trim().isEmpty()) {
				return true;
			}
			// Delivered to the activity on top as a new search intent.
			Intent intent = new Intent(_activity, CollectionActivity.class);
			// getLoadAtFromIntent turns this action and the trimmed query into a LOAD_VIA_SEARCH
			// LoadAt.
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, query.trim());
			// With SINGLE_TOP, a CollectionActivity already on top receives the intent instead of
			// a new instance being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			_activity.startActivity(intent);
			// Dropping focus after submitting lets the search view give up input.
			_searchView.clearFocus();
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Text changes are handled only by the activity, and its result is returned to the
			// view.
			return _activity.onQueryTextChange(newText);
		}
	};

	private static Publication getPublication() {
		// Null when the application has no publication holder; otherwise it returns that holder's
		// current publication.
		return MainApplication.getPublication() != null ? MainApplication.getPublication().getCurrent() : null;
	}

	public void onDestroy() {
		if (_appBar != null) {
			// Cancelling the slide stops a pending end action from changing the bar after
			// teardown.
			_appBar.animate().cancel();
		}
		if (_searchView != null) {
			_searchView.setOnQueryTextListener(null);
		}
		// With the menu gone, updateMenuItems returns early and openSearchView only logs a
		// warning.
		_menu = null;
		_searchItem = null;
		_searchView = null;
		_drawerLayout = null;
	}
}
