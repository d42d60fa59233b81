/*
 * Hosts the drawer's vertical RecyclerView and hands most work to its DrawerAdapter. The
 * constructor fills the injected services, init() then builds the layout manager and adapter from
 * them, and only after that do setCollectionContext and scrollToSelectedItem reach the adapter.
 * Layout can be paused with setSuppressLayout, and the list's scroll position is saved and
 * restored through the layout manager.
 */
package com.albevio.dexter.android.walsworth.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

	public class DrawerView extends LinearLayout {

		// Injected
		@Inject ThreadUtils _threadUtils;
		@Inject BackgroundExecutor _executor;
		@Inject SignalFactory _signalFactory;
		@Inject AuthenticationModel _authModel;
		@Inject SettingsService _settingsService;
		@Inject ChromeCustomization _chromeCustomization;
		@Inject EntitlementHelper _entitlementHelper;

		// Internal Components
		RecyclerView _list;
		LinearLayoutManager _layoutManager;

		// Internal
		private Context _context;
		private boolean _suppressLayout = false;

		public DrawerView( Context context, AttributeSet attrs) {
			super(context, attrs);
			_context = context;
			// Injection runs here so the services are set before init() passes them to the
			// adapter.
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
		
		/**
		 * This must be called and finished before anyone containing this drawer view calls setCollectionContext.
		 */
		public void init() {
			DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", hashCode());
			// The list is looked up among this view's children, so they must already exist when
			// init() runs.
			_list = (RecyclerView)findViewById(R.id.drawer_list);
			_layoutManager = new LinearLayoutManager(getContext());
			_layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			_list.setLayoutManager(_layoutManager);
			DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor, _chromeCustomization, _entitlementHelper);
			_list.setAdapter(adapter);
		}
		
		public void setCollectionContext(CollectionContext context) {
			// Delegate through to our drawer adapter.
			if(getDrawerAdapter() != null) {
				getDrawerAdapter().setCollectionContext(context);
			} else {
				// Without an adapter the context is dropped, not queued, so a later init() will
				// not apply it.
				DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// While suppressed, children keep the positions from the last pass instead of being
			// laid out again.
			if(!_suppressLayout) {
				super.onLayout(changed, l, t, r, b);
			}
		}
		
		public void scrollToSelectedItem() {
			// Navigate to the currently selected item.
			if(getDrawerAdapter() != null) {
				int selectedIndex = getDrawerAdapter().getSelectedIndex();
				if (selectedIndex != -1) {
					DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", hashCode(), selectedIndex);
					int firstIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
					int lastIndex = _layoutManager.findLastCompletelyVisibleItemPosition();
					// A selection already between firstIndex and lastIndex matches neither branch
					// and causes no scroll.
					if(selectedIndex < firstIndex) {
						// Example: first 10, last 16, selection 4 gives 4 - 3 = 1; the max keeps
						// the target from going below 0.
						selectedIndex = Math.max(selectedIndex - ((lastIndex - firstIndex) / 2), 0);
						_layoutManager.scrollToPosition(selectedIndex);
					} else if(selectedIndex > lastIndex) {
						selectedIndex += (lastIndex - firstIndex) / 2;
						// Example: first 10, last 16, selection 30 gives 33, clamped to 31 when
						// the adapter has 32 items.
						selectedIndex = Math.min(selectedIndex, getDrawerAdapter().getItemCount() - 1);
						_layoutManager.scrollToPosition(selectedIndex);
					}
				}
			}
		}
		
		public DrawerAdapter getDrawerAdapter() {
			// Null until init() has set up the list.
			return _list != null ? (DrawerAdapter)_list.getAdapter() : null;
		}
		
		public void setSuppressLayout(boolean suppressLayout) {
			DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", hashCode(), suppressLayout);
			// Only stored here; it takes effect the next time onLayout runs.
			_suppressLayout = suppressLayout;
		}
		
		public Parcelable getDrawerState() {
			// Requires init() to have run, since _layoutManager is only created there;
			// setDrawerState has the same need.
			return _layoutManager.onSaveInstanceState();
		}

		public void setDrawerState(Parcelable drawerState) {
			DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x setDrawerState", hashCode());
			// Restores the scroll state previously returned by getDrawerState.
			_layoutManager.onRestoreInstanceState(drawerState);
		}

	}
