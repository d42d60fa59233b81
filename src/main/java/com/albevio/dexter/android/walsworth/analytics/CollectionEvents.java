/*
 * Keeps the analytics state of the collection on screen and reports collection scrolls, clicks,
 * views, opens, impressions and download outcomes to the AnalyticsTracker. The cached
 * _collectionMetrics is the shared state. trackScroll, trackView, trackOpen and the update and
 * clear methods rewrite it, and getStateData lends its map to other event classes such as
 * BannerEvents. Impressions and download events build throwaway metrics instead, so they leave
 * that cache untouched. ignoreNextView suppresses the next trackView, and a trackOpen of a new
 * collection cancels that suppression.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.analytics.metrics.CollectionMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.NestedMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents {

    @Inject ReferralMetrics _referralMetrics;
    @Inject AnalyticsTracker _tracker;
    @Inject SearchEvents _searchEvents;

    /**
     * One-shot skip flag; it is cleared either by the trackView it suppresses or by a trackOpen
     * that reports a new collection.
     */
    private boolean _ignoreNextView = false;

    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    public CollectionEvents() { }

    public void trackScroll(CollectionElement collectionElement) {
        _collectionMetrics.setMetrics(collectionElement);
        // Scrolling also rewrites the shared referral state with the SCROLL gesture, though the
        // action itself carries only the collection map.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }


    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        // The clicked child goes into a fresh NestedMetrics, while the collection map comes from
        // the cached state set by the last view, open or update.
        _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(),
                             _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }


    public void ignoreNextView() {
        _ignoreNextView = true;
    }

    /**
     * Either consumes a pending skip and sends nothing, or records a view when the element or its
     * collection is null or the collection is not a search. Example: after ignoreNextView, the
     * first call only clears the flag and the second sends CollectionView; a search collection
     * never sends one here.
     */
    public void trackView(CollectionElement collectionElement, CollectionContext context) {
        if (_ignoreNextView) {
            // just trigger once
            _ignoreNextView = false;
        }
        else if (collectionElement == null || collectionElement.getCollection() == null || collectionElement.getCollection().isSearch() == false ) {
            _collectionMetrics.setMetrics(collectionElement);
            if (isCollectionHome(collectionElement, context)) {
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
            }
            _tracker.trackState("CollectionView", _collectionMetrics.getPageName(),
                    _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
        }
    }


    public void trackOpen(CollectionElement collectionElement, CollectionContext context) {

        // Search collections only refresh the cached metrics with the current search term from
        // SearchEvents and send no event.
        if (collectionElement != null && collectionElement.getCollection() != null
                && collectionElement.getCollection().isSearch()) {
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        }
        else {

            ContentElement<?> ce = collectionElement.getContentElement();

            // Only a collection whose name differs from the cached name is reported, so opening A,
            // then A again, sends one CollectionOpen; opening B afterwards sends a second.
            if (!ce.getName().equals(_collectionMetrics.getCollectionName())) {
                if (_ignoreNextView) {
                    _ignoreNextView = false;
                }
                // Leaving for a different collection drops the search metrics and cached search
                // term held by SearchEvents.
                _searchEvents.clearSearchMetrics();
                _collectionMetrics.setMetrics(collectionElement);
                
                Collection c = (Collection) ce; // the opened element is a collection
                // The count returned by incrementViewCount, which this call bumps, is what gets
                // reported as the open count.
                _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());
                
                if (isCollectionHome(collectionElement, context)) {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }
                
                _tracker.trackState("CollectionOpen",
                                        _collectionMetrics.getPageName(),
                                        _collectionMetrics.getMapForObject(),
                                        _referralMetrics.getMapForObject());
               
            }
        }
    }

    /**
     * Returns true when the drawer collection has no leading chunk, or when the first viewable
     * element of that chunk equals the given element; an empty chunk or a null first element gives
     * false.
     */
    private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext context) {
        boolean isHome = false;
        // the home collection is the first element of the drawer collection
        Collection topLevelCollection = context.getDrawerCollection();
        if (topLevelCollection.getLeadingChunk() == null) {
            isHome = true;
        }
        else {
            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            if (leadingPagedChunk.currentViewableSize() > 0) {
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if (firstElementInTopLevelCollection != null) {
                    isHome = firstElementInTopLevelCollection.equals(collectionElement);
                }
            }
        }
        return isHome;
    }


    public void trackImpression(CollectionElement collectionElement) {

        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        // Builds its own CollectionMetrics so an impression of a nested element does not overwrite
        // the cached state of the collection being viewed.
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collectionElement);

        _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(),
                             colMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }


//#### Start Download Metrics
    public void trackDownloadStart( Collection collection ) {
        CollectionMetrics metrics = new CollectionMetrics();
        // Download events use local metrics typed STATIC and tag the gesture as Save Collection,
        // so start, complete and terminated actions share the same shape.
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture","Save Collection");
        _tracker.trackAction( "CollectionDownloadStart", metrics.getMapForObject() );
    }


    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
    }


    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }
    

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }


    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }


    /**
     * Shared by the three termination reasons; the reason text goes in the error entry next to the
     * same gesture tag a start uses.
     */
    private void trackDownloadTerminated(Collection collection, String stateText) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", stateText);
        metrics.setData("gesture","Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
    }
//#### End Download Metrics

    public Map<String, Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }
    
    public void updateMetrics( Collection collection ) {
    	_collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }


    public void updateSearchMetrics(String searchTerm) {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }


    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }
}
