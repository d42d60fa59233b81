package com.albevio.dexter.android.walsworth.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh asks the shared model to reload the accounts.
 */
class PreflightProjectsFragment$2 implements SwipeRefreshLayout.OnRefreshListener
{
    final PreflightProjectsFragment fragment;

    PreflightProjectsFragment$2(PreflightProjectsFragment projectsFragment)
    {
        this.fragment = projectsFragment;
    }

    public void onRefresh()
    {
        this.fragment._preflightModel.refreshAccounts();
    }
}
