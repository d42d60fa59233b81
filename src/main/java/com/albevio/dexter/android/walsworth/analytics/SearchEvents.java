/*
 * Tracks searches: the term typed by the user, each search run and each results screen.
 * setSearchTerm stores the term in a SearchMetrics that lives as long as this singleton.
 * trackSearchExecution compares that term with the last one to detect refining, and
 * trackSearchViewResults reports each search collection once. CollectionEvents reads the term
 * through getSearchTerm and wipes the term state through clearSearchMetrics.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.analytics.metrics.CollectionMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.SearchMetrics;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents {

    @Inject AnalyticsTracker _tracker;
    @Inject ReferralMetrics _referralMetrics;

    /**
     * Last term sent; comparing it with the current term is how a refined search is detected.
     */
    private String _cachedSearchTerm = null;
    /**
     * Last search collection reported by trackSearchViewResults, compared by identity to avoid
     * repeating a results view.
     */
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    @Inject
    public SearchEvents() { }


    /**
     * Position and count are reset first. A previous term is sent as the collection's search term,
     * and as refining when it differs from the current term, then the current term becomes the
     * cached one. Example: searching a
     * then ab sends refining a on the second call.
     */
    public void trackSearchExecution(CollectionElement collectionElement) {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics collectionMetrics = new CollectionMetrics(collectionElement);
        if (!Strings.isNullOrEmpty(_cachedSearchTerm)) {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm())) {
                _searchMetrics.setData("refining", _cachedSearchTerm);
            }
        }
        _cachedSearchTerm = _searchMetrics.getSearchTerm();

        // The current term is also handed to the shared ReferralMetrics, so later events that read
        // the referral map carry it.
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());
        _tracker.trackAction("SearchExecution", _searchMetrics.getMapForObject(),
                             collectionMetrics.getMapForObject());
    }


    public void trackSearchViewResults(CollectionElement collectionElement, int searchResultCount) {
         // Reports only search collections, and only once per element object until
         // resetCachedContentElement runs; a changed term is noted as refining and cached before
         // the count is stored.
         if (collectionElement.getCollection().isSearch() && _cachedContentElement != collectionElement) {
             
              if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm())) {
                  _searchMetrics.setData("refining", _cachedSearchTerm);
                  _cachedSearchTerm = _searchMetrics.getSearchTerm();
              }
              
              _cachedContentElement = collectionElement;
              _searchMetrics.setSearchResultCount(searchResultCount);
              _searchMetrics.resetSearchPosition();

              _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(),
                                  _searchMetrics.getMapForObject());
         }
    }


    public void trackEmptySearchViewResults() {
        _searchMetrics.resetSearchPosition();
        // Forces a zero count without the search collection and repeat checks of
        // trackSearchViewResults.
        _searchMetrics.setSearchResultCount(0);
        _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(),
                            _searchMetrics.getMapForObject());
    }


    public void setSearchTerm(String filterText) {
        // A null or empty filter leaves the previous term in place.
        if (!Strings.isNullOrEmpty(filterText)) {
            _searchMetrics.setSearchTerm(filterText);
        }
    }


    public String getSearchTerm() {
        return _searchMetrics.getSearchTerm();
    }


    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }


    public void clearSearchMetrics() {
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }
}
