/*
 * Reports the start, stop and link clicks of one overlay inside an article. Each instance is built
 * for a single overlay, its article and the parent collection element. On construction it fetches
 * its AnalyticsTracker from the application graph and prepares one metrics object for each of the
 * three, and every action then joins their maps. The fields are protected, so subclasses can reach
 * the same metrics.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.metrics.ArticleMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.CollectionMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.OverlayMetrics;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker {

    @Inject AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;

    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;


    public OverlayTracker(Overlay overlay, Article article, CollectionElement parentCollectionElement) {
        // Injection runs first so _tracker is set before any track call; the metrics are then
        // built once and reused for every event.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _overlay = overlay;
        _article = article;

        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(parentCollectionElement);
    }


    public void trackView() {
    }


    public void trackStart(boolean isAutoPlay) {
        // The two branches differ only in the engagement map, auto play or user initiated, placed
        // between the article and collection maps.
        if (isAutoPlay) {
            _tracker.trackAction("OverlayStart",
                                 _overlayMetrics.getMapForObject(),
                                 _articleMetrics.getMapForObject(),
                                 OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                                 _collectionMetrics.getMapForObject());
        }
        else {
            _tracker.trackAction("OverlayStart",
                                 _overlayMetrics.getMapForObject(),
                                 _articleMetrics.getMapForObject(),
                                 OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                                 _collectionMetrics.getMapForObject());
        }
    }


    public void trackStop() {
        _tracker.trackAction("OverlayStop",
                             _overlayMetrics.getMapForObject(),
                             _articleMetrics.getMapForObject(),
                             _collectionMetrics.getMapForObject());
    }


    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination) {

        // Link clicks go through trackURLClick with the destination, rather than trackAction, but
        // carry the same three metrics maps.
        _tracker.trackURLClick(url, urlDestination,
                               _overlayMetrics.getMapForObject(),
                               _articleMetrics.getMapForObject(),
                               _collectionMetrics.getMapForObject());
    }
}
