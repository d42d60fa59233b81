/*
 * Feeds the drawer list. Row 0 shows the signed-in user's profile, the last row is a legal item,
 * and each row in between shows one label from the activity's list and opens its Uri when tapped.
 * getItemViewType returns layout resource ids, which onCreateViewHolder inflates directly and
 * onBindViewHolder checks again to choose how to fill the row.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.utils.UriUtils;

import java.util.List;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

    private final Context _context;
    /**
     * Shared with the activity, not copied; menu row p reads entry p - 1.
     */
    private final List<Pair<String, Uri>> _dataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView _textView;

        public ViewHolder(View v) {
            super(v);
            _textView = (TextView) v.findViewById(R.id.option_text);
        }
    }

    public static class ProfileViewHolder extends ViewHolder {
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View v) {
            super(v);
            _profilePic = (ImageView) v.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView) v.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView) v.findViewById(R.id.drawer_profile_email);
        }
    }

    public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context) {
        _dataset = dataset;
        _context = context;
    }

    /**
     * Use different layouts for the first and the last item in the list.
     *
     * @param position The index of the current item in the RecyclerView.
     * @return The resource id of the layout.
     */
    @Override
    public int getItemViewType(int position) {
        // Profile is tested first, so it wins even when the list is short. With three options
        // getItemCount is 5: position 0 is the profile, 4 is legal, and 1 to 3 are menu items.
        // With no options, position 1 is legal.
        return position == 0 ? R.layout.drawer_preflight_profile_item :
                position == getItemCount() - 1 ? R.layout.drawer_preflight_legal_item :
                        R.layout.drawer_preflight_menu_item;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        ViewHolder vh;
        // Holders wrap an inner layout rather than the inflated root, so itemView and its click
        // listener belong to that inner view. Every non-profile layout, the legal one included,
        // must contain option_layout, or the holder gets a null item view.
        if (viewType == R.layout.drawer_preflight_profile_item) {
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.drawer_profile_layout);
            vh = new ProfileViewHolder(layout);
        } else {
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.option_layout);
            vh = new ViewHolder(layout);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);

        if (viewType == R.layout.drawer_preflight_profile_item) {
            // The cast holds because onCreateViewHolder builds a ProfileViewHolder for every
            // profile-type row.
            ProfileViewHolder pvh = (ProfileViewHolder) holder;
            // The profile is read from the shared auth manager on every bind.
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
            pvh._profileName.setText(profile.getDisplayName());
            pvh._profileEmail.setText(profile.getEmail());
            pvh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // _context must be an Activity; the drawer activity passes itself.
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });

            updateProfilePicture();

        } else if (viewType == R.layout.drawer_preflight_legal_item) {
            // do nothing

        } else if (viewType == R.layout.drawer_preflight_menu_item) {
            // The index is shifted by one to skip the profile row; with three options, position 2
            // shows entry 1.
            holder._textView.setText(_dataset.get(position - 1).first);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time decides which Uri is handed to
                    // UriUtils.handleUri.
                    UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows: the profile row at the top and the legal row at the bottom.
        return _dataset.size() + 2;
    }

    private void updateProfilePicture() {
    }
}
