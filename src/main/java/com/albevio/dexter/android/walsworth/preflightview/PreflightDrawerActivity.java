/*
 * Hosts the preflight screen: a toolbar, a left drawer of profile and legal links, and the
 * projects list fragment in the main container. onCreate builds the drawer rows, sets up the
 * toggle and places the fragment. onStart can then leave at once, either to the collection of a
 * stored publication or, when no user is signed in, to the login screen. The toggle is kept in
 * step with the layout through the drawer listener, onPostCreate and onConfigurationChanged.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightDrawerActivity extends DpsActivity {

    private DrawerLayout _drawerLayout;
    private RecyclerView _drawerList;
    private ActionBarDrawerToggle _drawerToggle;
    private Toolbar _toolbar;
    private TextView _title;
    private List<Pair<String, Uri>> _drawerOptions;
    private PreflightDrawerAdapter _drawerAdapter;

    /**
     * Filled by the application graph in the constructor; onStart reads the stored publication and
     * orientation through it.
     */
    @Inject PreferencesService _preferencesService;

    public PreflightDrawerActivity() {
        super();
        // Injection runs here, before onCreate, so _preferencesService is ready by onStart.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);

        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);
        // Each pair holds a visible label and the Uri opened when that row is tapped. The adapter
        // adds a profile row before these three and a legal row after them, so the list shows five
        // rows.
        _drawerOptions = new ArrayList<>();
        _drawerOptions.add(new Pair(getResources().getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair(getResources().getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair(getResources().getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

        _drawerList.setHasFixedSize(true);
        _drawerList.setLayoutManager(new LinearLayoutManager(this));
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the _title TextView in the layout rather than from the action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);
        
        _drawerToggle = new ActionBarDrawerToggle(
                this,
                _drawerLayout,
                _toolbar,
                R.string.openDrawer,
                R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        // As the drawer listener, the toggle animates its indicator while the drawer slides.
        _drawerLayout.setDrawerListener(_drawerToggle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        PreflightProjectsFragment fragment = new PreflightProjectsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace, rather than add, means a recreated activity still holds only one projects
        // fragment in the container.
        transaction.replace(R.id.preflight_fragment_container, fragment, "projects_fragment_tag");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A non-null stored publication sends the user straight to that collection with the stored
        // orientation. The login screen clears this value on logout.
        if (_preferencesService.getString("PreflightPublication") != null) {
            PreflightNavigator.goToCollectionActivity(this,
                    _preferencesService.getString("PreflightPublication"),
                    _preferencesService.getString("PreflightOrientation"));
        }

        // With no signed-in user, the drawer adapter is detached so its profile row is not bound,
        // and the user is sent to log in.
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        }

        // Rebinds every row so the profile row reflects the current user each time the activity
        // starts.
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can redo its indicator for the new configuration.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is shut does it leave the
        // activity.
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            super.onBackPressed();
        }
    }
}
