/*
 * Turns article gestures in collection views into analytics calls on AnalyticsTracker, merging
 * per-article metric objects with collection state, referral and search data. Scroll and click
 * first store referral data in the shared ReferralMetrics, which trackArticleEvent and the preview
 * and share handlers later read, so the store must come before the track call. Views are sent as
 * states with a page name, while scroll, click, impression, preview and share go as actions. Only
 * content elements that are Article instances are tracked; others are logged and dropped, or
 * silently dropped for shares.
 */
package com.albevio.dexter.android.walsworth.analytics;

import com.albevio.dexter.android.walsworth.analytics.metrics.AdMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.AppMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ArticleMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ContentMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.MeteredMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.SearchMetrics;
import com.albevio.dexter.android.walsworth.analytics.metrics.ShareMetrics;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An object responsible for tracking article events.
 *
 */
@Singleton
public class ArticleEvents {

	@Inject AnalyticsTracker _tracker;
	@Inject CollectionEvents _collectionEvents;
	@Inject ReferralMetrics _referralMetrics;
	@Inject SearchEvents _searchEvents;
	@Inject SettingsService _settingsService;

	@Inject public ArticleEvents() {}

	
	/**
	 * Handle content insight that article scrolled in carousel.
	 * 
	 * @param collection the scrolled-to collection element
	 */
	public void trackScroll(CollectionElement collection) { 
		// Referral is recorded against the scrolled-to element itself, whereas a click records it
		// against the parent collection.
		_referralMetrics.setMetrics(collection, ReferralMetrics.GestureType.SCROLL);
		trackArticleEvent("ArticleScroll", collection, false);
	}

	public void trackClick(CollectionElement collection, CollectionElement parentCollection) {
		_referralMetrics.setMetrics(parentCollection, ReferralMetrics.GestureType.CLICK);
		trackArticleEvent("ArticleClick", collection, false);  
	}

	public void trackView(CollectionElement collection) { 
		// The only caller passing true, so views go through trackState instead of trackAction.
		trackArticleEvent("ArticleView", collection, true);
	}

	/**
	 * Handle preview insight for article
	 * 
	 * @param previewedArticle the previewed content element
	 * @param dwellTime the dwell time of the preview
	 */
	public void trackPreview(ContentElement previewedArticle, double dwellTime) {
		if (previewedArticle instanceof Article) {
			ContentMetrics contentMetrics = new ContentMetrics();
			contentMetrics.setMetrics(previewedArticle);
			MeteredMetrics meteredMetrics = new MeteredMetrics();
			meteredMetrics.setDwellTime(dwellTime);
			// Ads carry AdMetrics and other articles ArticleMetrics; the remaining maps are the
			// same in both branches.
			if (previewedArticle.isAd()) {
				AdMetrics adMetrics = new AdMetrics();
				adMetrics.setMetrics(previewedArticle);
				_tracker.trackAction("ArticlePreview", adMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
			} else {
				ArticleMetrics articleMetrics = new ArticleMetrics();
				articleMetrics.setMetrics(previewedArticle);
				_tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
			}
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
		}
	}

	/**
	 * Handle an article share insight, sending share, article, referral and app metrics.
     * 
     * @param collection The collection element of the shared article.
     * @param socialChannel The channel for the social message.
	 */
	public void trackSocialShare(CollectionElement collection, String socialChannel) {
		// A null collection yields null here, which fails the instanceof test and sends nothing.
		ContentElement<?> previewArticle = collection != null ? collection.getContentElement() : null;
		if (previewArticle instanceof Article) {
			ShareMetrics shareMetrics = new ShareMetrics();
			shareMetrics.setMetrics(socialChannel);
			ArticleMetrics articleMetrics = new ArticleMetrics();
			articleMetrics.setMetrics(previewArticle);
			// App metrics are built from the project id in the current settings.
			AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());
			_tracker.trackAction("SocialShare", shareMetrics.getMapForObject(), articleMetrics.getMapForObject(), _referralMetrics.getMapForObject(), appMetrics.getMapForObject());
		}
	}

	public void trackImpression(CollectionElement collection) { 
		trackArticleEvent("ArticleImpression", collection, false);
	}

	/** Packages the data into a map and tracks the current event **/
	private void trackArticleEvent(String event, CollectionElement collection, boolean updateAppState) {
		ContentMetrics contentMetrics = new ContentMetrics();
		contentMetrics.setMetrics(collection);
		SearchMetrics searchMetrics = new SearchMetrics();
		searchMetrics.setData("term", _searchEvents.getSearchTerm());
		// Positions are one-based: index 0 is reported as 1.
		searchMetrics.setSearchPosition(collection.getIndex() + 1);
		ContentElement<?> article = collection != null ? collection.getContentElement() : null;
		if (article instanceof Article)
		{
			/** Is this an ad? **/
			String pageName;
			Map<String, Object> dataMap;
			if (article.isAd()) {
				AdMetrics adMetrics = new AdMetrics();
				adMetrics.setMetrics(article);
				pageName = adMetrics.getPageName();
				// For search collections the cached search element is reset and the search metrics
				// updated before getStateData is read, so the sent state reflects this search.
				if (collection.getCollection().isSearch()) {
					_searchEvents.resetCachedContentElement();
					_collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
					// combineMetrics merges left to right, so on key clashes search metrics
					// override referral, state, content and ad data.
					dataMap = _tracker.combineMetrics(adMetrics.getMapForObject(), 
							contentMetrics.getMapForObject(),
							_collectionEvents.getStateData(), 
							_referralMetrics.getMapForObject(), 
							searchMetrics.getMapForObject());
				}
				else
				{
					dataMap = _tracker.combineMetrics(adMetrics.getMapForObject(), 
							contentMetrics.getMapForObject(), 
							_collectionEvents.getStateData(), 
							_referralMetrics.getMapForObject());
				}
			} else {
				ArticleMetrics articleMetrics = new ArticleMetrics();
				articleMetrics.setMetrics(article);
				pageName = articleMetrics.getPageName();
				if (collection.getCollection().isSearch()) {
					_searchEvents.resetCachedContentElement();
					_collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
					dataMap = _tracker.combineMetrics(articleMetrics.getMapForObject(), 
							contentMetrics.getMapForObject(), 
							_collectionEvents.getStateData(), 
							_referralMetrics.getMapForObject(), 
							searchMetrics.getMapForObject());
				} else {
					// This branch, for non-ad articles outside search, sends only article, content
					// and state data; the other three branches also include referral metrics.
					dataMap = _tracker.combineMetrics(articleMetrics.getMapForObject(), 
							contentMetrics.getMapForObject(),
							_collectionEvents.getStateData());
				}
			}
			// pageName comes from the ad or article metrics and is used only when sending a state.
			if (updateAppState) { 
				_tracker.trackState(event, pageName, dataMap); 
			}
			else { 
				_tracker.trackAction(event, dataMap); 
			}
		}else{
			DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
		}
	}	
}
