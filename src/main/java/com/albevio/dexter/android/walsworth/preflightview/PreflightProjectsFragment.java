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
 * Its listener pieces are the top-level classes PreflightProjectsFragment$2 (refresh), $3 (span
 * sizes) and $4 (show the list on the UI thread), so this class declares no anonymous class.
 */
public class PreflightProjectsFragment extends Fragment
{
    @Inject ThreadUtils _threadUtils;
    @Inject PreflightModel _preflightModel;

    /** Read by PreflightProjectsFragment$3 for the span of each row. */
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
        layoutManager.setSpanSizeLookup(new PreflightProjectsFragment$3(this, columns));

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(_projectsAdapter);

        _swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        _swipeRefreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(new PreflightProjectsFragment$2(this));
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
            _threadUtils.runOnUiThread(new PreflightProjectsFragment$4(PreflightProjectsFragment.this));
        }
    }
}
