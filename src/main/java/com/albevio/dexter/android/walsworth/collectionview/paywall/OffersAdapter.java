/*
 * Supplies RecyclerView rows for the offers that can buy a content element. The list starts as the
 * offers the entitlement service already holds for that element, and setOffers can replace it
 * later, which rebinds every row. Each bind fills the three text views of a reusable holder and
 * styles them through chrome customization. It also hands the offer, executor and purchasing
 * service to the row's OfferItemView so that a tap can buy it. A null list counts as empty.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeTextView;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.entitlement.Offer;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Adapter used for populating a list of products available for purchase.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    private final ContentElement _element;
    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;
    private List<Offer> _offers = null;
    private PurchasingService _purchasingService;
    private ChromeCustomization _chromeCustomization;

    public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService, BackgroundExecutor executor, ChromeCustomization chromeCustomization, PurchasingService purchasingService) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
        // May be null when nothing is loaded yet; getItemCount then reports zero rows.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // Rebinds every row because no per-item change is computed.
        notifyDataSetChanged();
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be an OfferItemView, since onBindViewHolder casts itemView to
        // that type.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder viewHolder, final int offerPosition) {

        // Guards positions past the end of the list, for example position 3 after the list was
        // replaced by a two-item one. Such rows are blanked and logged instead of throwing.
        if (_offers != null && offerPosition < _offers.size()) {
            Offer offer = _offers.get(offerPosition);
            viewHolder.titleView.setText(offer.label);
            // Hides the description when it is null or empty so the row shows only title and
            // price.
            viewHolder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            viewHolder.descriptionView.setText(offer.description);
            viewHolder.priceView.setText(offer.price);
            // Styling is registered on every bind, recycled holders included.
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, viewHolder.titleView, viewHolder.descriptionView, viewHolder.priceView);

            //init the item view so that click events work
            ((OfferItemView)viewHolder.itemView).init(_element, offer, _customGesturesEnabled, _executor, _purchasingService);
        } else {
            viewHolder.titleView.setText(null);
            viewHolder.descriptionView.setVisibility(View.GONE);
            viewHolder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", offerPosition);
        }
    }

    @Override
    public int getItemCount() {
        return _offers == null ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so any holder can be reused for any position.
        return 1;
    }

    /**
     * Looks up the three text views once per inflated row so that binds reuse them.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        public OffersViewHolder(View view) {
            super(view);
            titleView = (ChromeTextView)view.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView)view.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView)view.findViewById(R.id.offers_item_price);
        }
    }
}
