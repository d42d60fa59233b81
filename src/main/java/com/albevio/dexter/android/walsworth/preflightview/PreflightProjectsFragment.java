package com.albevio.dexter.android.walsworth.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * The preflight projects list: for each master account of the signed-in user, a header and a card
 * per publication, in a grid that pull-to-refresh reloads from the accounts service. No accounts,
 * or an account without projects, shows an error row instead.
 *
 * Its listener pieces are the nested classes AccountsRefreshListener (refresh), ProjectSpanSizeLookup
 * (span sizes) and ShowProjectViewRunnable (show the list on the UI thread), so this class declares
 * no anonymous class.
 */
public class PreflightProjectsFragment extends Fragment
{
    @Inject ThreadUtils _threadUtils;
    @Inject PreflightModel _preflightModel;

    /** Read by ProjectSpanSizeLookup for the span of each row. */
    PreflightProjectsAdapter _projectsAdapter;

    private final List<Object> _items = new ArrayList<Object>();
    private SwipeRefreshLayout _swipeRefreshLayout = null;

    /** Held here because signals keep their handlers weakly. */
    private final AccountsRefreshedHandler _accountsRefreshedHandler = new AccountsRefreshedHandler();

    public PreflightProjectsFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int columns = MainApplication.isTablet() ? 3 : 2;

        _projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new ProjectSpanSizeLookup(this, columns));

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(_projectsAdapter);

        _swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        _swipeRefreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(new AccountsRefreshListener(this));
        return _swipeRefreshLayout;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        _preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
        // what is known already, then what the accounts service says now
        if (_preflightModel.getAccounts() != null)
        {
            showProjectView();
        }
        _swipeRefreshLayout.setRefreshing(true);
        _preflightModel.refreshAccounts();
    }

    @Override
    public void onStop()
    {
        _preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
        super.onStop();
    }

    /**
     * Rebuilds the rows from the model's accounts. Runs on the UI thread.
     */
    void showProjectView()
    {
        if (!isAdded() || _projectsAdapter == null)
        {
            return;
        }
        _items.clear();
        List<MasterAccount> accounts = _preflightModel.getAccounts();
        if (accounts == null || accounts.isEmpty())
        {
            _items.add(new PreflightProjectsAdapter.NoAccountsError());
        }
        else
        {
            List<MasterAccount> sortedAccounts = new ArrayList<MasterAccount>(accounts);
            Collections.sort(sortedAccounts);
            for (MasterAccount account : sortedAccounts)
            {
                _items.add(account);
                List<PreflightPublication> publications = account.getPublications();
                if (publications == null || publications.isEmpty())
                {
                    _items.add(new PreflightProjectsAdapter.NoProjectsError());
                }
                else
                {
                    _items.addAll(publications);
                }
            }
        }
        DpsLog.d(DpsLogCategory.PREFLIGHT, "Showing %d preflight project rows", _items.size());
        _projectsAdapter.notifyDataSetChanged();
        if (_swipeRefreshLayout != null)
        {
            _swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The model answers on a background thread: the list is rebuilt on the UI thread.
     */
    private class AccountsRefreshedHandler implements Signal.Handler<List<MasterAccount>>
    {
        @Override
        public void onDispatch(List<MasterAccount> accounts)
        {
            _threadUtils.runOnUiThread(new ShowProjectViewRunnable(PreflightProjectsFragment.this));
        }
    }

    /**
     * Pull-to-refresh asks the shared model to reload the accounts.
     */
    static class AccountsRefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        final PreflightProjectsFragment fragment;

        AccountsRefreshListener(PreflightProjectsFragment projectsFragment)
        {
            this.fragment = projectsFragment;
        }

        public void onRefresh()
        {
            this.fragment._preflightModel.refreshAccounts();
        }
    }

    /**
     * columns must equal the grid's span count, so that a full-row item fills exactly one row.
     */
    static class ProjectSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        final PreflightProjectsFragment fragment;
        final int columns;

        ProjectSpanSizeLookup(PreflightProjectsFragment projectsFragment, int columns)
        {
            this.fragment = projectsFragment;
            this.columns = columns;
        }

        /**
         * With 3 columns, a header followed by three cards takes two rows: the header alone, then the
         * three cards side by side.
         */
        public int getSpanSize(int position)
        {
            // Publication cards take one column; headers and errors span the full row
            switch(fragment._projectsAdapter.getItemViewType(position)){
                case 1:
                    return 1;
                default:
                    return columns;
            }
        }
    }

    /**
     * Wraps showProjectView in a Runnable so it can be passed to a thread or handler.
     */
    static class ShowProjectViewRunnable implements Runnable {
        final PreflightProjectsFragment fragment;

        ShowProjectViewRunnable(PreflightProjectsFragment projectsFragment)
        {
            this.fragment = projectsFragment;
        }

        public void run()
        {
            this.fragment.showProjectView();
        }

    }
}
