/*
 * Sends banner clicks and impressions to the shared AnalyticsTracker as actions. Each action's
 * data joins a per-call BannerMetrics map, the collection state held by CollectionEvents and the
 * current referral map.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.analytics.metrics.BannerMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents {

    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;
    @Inject ReferralMetrics _referralMetrics;
    private BannerMetrics _bannerMetrics = new BannerMetrics();

    @Inject
    public BannerEvents() { }

    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(collectionElement);

        // Rewrites the shared ReferralMetrics before it is read, so this click and every later
        // event reading it report the parent element with the CLICK gesture.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("BannerClick", bannerMetrics.getMapForObject(),
                             _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement collectionElement) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(collectionElement);

        // Unlike trackClick, referral data is only read here, so it reflects whatever was set
        // last.
        _tracker.trackAction("BannerImpression", bannerMetrics.getMapForObject(),
                             _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }
}
