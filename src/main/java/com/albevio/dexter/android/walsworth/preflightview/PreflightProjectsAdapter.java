/*
 * Feeds a RecyclerView with a mixed list of account headers, publication cards and two error
 * placeholders, for no accounts and for no projects. getItemViewType maps each item's class to a
 * code from 0 to 3, onCreateViewHolder inflates one layout per code, and onBindViewHolder casts
 * the item back and fills the view. Tapping a card records the chosen publication and orientation,
 * sets the entitlement project id and opens the collection activity. Each card holder subscribes
 * to its publication's logo-changed signal and reloads the logo through Glide on the UI thread.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Inject
    PreferencesService _preferencesService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    EntitlementService _entitlementService;

    private Activity _context;
    /**
     * Stored as passed, not copied, so the caller's later edits are what the adapter reads.
     */
    private List<Object> _items;

    public PreflightProjectsAdapter(Activity context, List<Object> items) {
        _context = context;
        _items = items;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        // Codes must match getItemViewType: 0 is an account, 1 a publication, and 2 and 3 share
        // the error layout, differing only in the text set during bind.
        switch(viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_header, parent, false);
                holder = new AccountViewHolder(view);
                break;
            case 3:
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_error, parent, false);
                holder = new ErrorViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_card, parent, false);
                holder = new PublicationViewHolder(view);
                break;
            default:
                holder = null;
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = _items.get(position);
        // The type is recomputed from the same item, so each cast below matches the holder class
        // created for that code.
        switch(getItemViewType(position)){
            case 0:
                AccountViewHolder accountHolder = (AccountViewHolder) holder;
                MasterAccount account = (MasterAccount) item;
                accountHolder.accountView.setText(account.getTitle());
                break;
            case 2:
                ErrorViewHolder accountErrorHolder = (ErrorViewHolder) holder;
                accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            case 3:
                ErrorViewHolder projectErrorHolder = (ErrorViewHolder) holder;
                projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
            case 1:
                final PublicationViewHolder publicationHolder = (PublicationViewHolder) holder;
                final PreflightPublication publication = (PreflightPublication) item;
                publicationHolder.nameView.setText(publication.getTitle());
                // Reset on every bind so a recycled holder opens the publication it shows now, not
                // the one it showed before.
                publicationHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The publication, saved orientation, preference and entitlement project
                        // id are all set before navigating, so the next screen finds them ready.
                        MainApplication.setPublication(publication.getEdsPublication());
                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        _entitlementService.setProjectId(publication.getId());
                        PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
                    }
                });
                // setPublication moves the holder's signal subscription from its previous
                // publication to this one.
                publicationHolder.setPublication(publication);
                // Only publications not flagged recent request a logo refresh; any later
                // logo-changed dispatch reaches this holder through the subscription made above.
                if (!publication.isRecent()) {
                    publication.refreshLogo();
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = _items.get(position);
        // Classes are tested in order; a MasterAccount gives 0, a PreflightPublication 1,
        // NoAccountsError 2, NoProjectsError 3.
        int type = 0;
        if( item instanceof MasterAccount){
            type = 0;
        } else if (item instanceof PreflightPublication) {
            type = 1;
        } else if (item instanceof NoAccountsError){
            type = 2;
        } else if (item instanceof NoProjectsError) {
            type = 3;
        }else {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
        }
        return type;
    }

    private static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;

        public ErrorViewHolder(View view) {
            super(view);
            descriptionView = (TextView) view.findViewById(R.id.error_description);
            // Lets links in the error text respond to taps.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Non-static so the logo handler and loadLogo can reach the adapter's _context and
     * _threadUtils.
     */
    private class PublicationViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView logoView;
        private PreflightPublication _publication;

        public PublicationViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.project_name);
            logoView = (ImageView) view.findViewById(R.id.project_logo);
        }

        private void setPublication(PreflightPublication publication) {
            // Unsubscribing from the old publication first stops a recycled holder from reacting
            // to the previous item's logo changes.
            if (_publication != null) {
                _publication.getLogoChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;
            _publication.getLogoChangedSignal().add(_logoChangedHandler);
            // The placeholder goes up at once so the previous item's image never shows under the
            // new title.
            logoView.setImageResource(R.drawable.preflight_placeholder);
            if (_publication.getLogoUrl() != null) {
                loadLogo();
            } else {
                // With no URL, clearing cancels any pending Glide load into this view, so an older
                // request cannot replace the placeholder.
                Glide.clear(logoView);
            }
        }

        private void loadLogo() {
            // Glide rejects loads for a destroyed activity, so no request is made once the host is
            // gone.
            if (!PreflightProjectsAdapter.this._context.isDestroyed()) {
                // The publication's edge-auth token is sent as a request header with the logo URL.
                LazyHeaders headers = new LazyHeaders.Builder().addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken()).build();
                Glide.with(PreflightProjectsAdapter.this._context)
                        .load(new GlideUrl(_publication.getLogoUrl(), headers))
                        .fitCenter()
                        .animate(R.anim.abc_fade_in)
                        .placeholder(R.drawable.preflight_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)


                        .into(logoView);
            }
        }

        /**
         * One handler instance per holder, so the remove in setPublication matches the earlier add
         * exactly.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                // A null payload is ignored; only a non-null value triggers a reload.
                if (data != null) {
                    // The signal may fire off the UI thread and the holder may be rebound before
                    // the runnable runs, so the publication is captured now and compared by
                    // reference there.
                    final PreflightPublication publicationAtRequestTime = _publication;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (PublicationViewHolder.this._publication == publicationAtRequestTime &&
                                    PublicationViewHolder.this._publication.getLogoUrl() != null) {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };
    }

    private static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView accountView;

        public AccountViewHolder(View view) {
            super(view);
            accountView = (TextView) view.findViewById(R.id.account_name);
        }
    }

    /* package */ static class NoProjectsError {
    }

    /* package */ static class NoAccountsError {
    }
}
