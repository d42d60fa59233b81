package com.albevio.dexter.android.walsworth.analytics.metrics;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;

/**
 * Holds the key value pairs representing an Article's analytics information
 */
public class ArticleMetrics extends AnalyticsMetrics {

	/**
	 * Instantiates an empty ArticleMetrics object
	 */
	public ArticleMetrics(){
		super();
	}

	/**
	 * Instantiates a new ArticleMetrics object
	 *
	 * @param article The {@link Article} to use to set this object's metrics
	 */
	public ArticleMetrics(Article article) {
		super();
		// A null article leaves this object empty and only logs.
		setMetrics(article);
	}

    /**
     * Sets the metrics of this object based on the provided {@link ContentElement}; ArticleMetrics will
     * only be set if the {@param contentElement} is an instance of {@link Article}
     *
     * @param contentElement {@link ContentElement} to base these metrics on.
     */
    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    /**
     * Sets the metrics of this object based on the provided {@link ContentElement}; ArticleMetrics will
     * only be set if the {@param contentElement} is an instance of {@link Article}
     *
     * @param contentElement {@link ContentElement} to base these metrics on.
     */
    private void initializeWithContentElement(ContentElement contentElement) {
        if (contentElement instanceof Article) {
            // The clear comes after the type check, so a rejected element does not wipe the
            // current metrics.
            clearMetrics();
            Article article = (Article) contentElement;
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

	@Override
	public String getPrefix() {
		// Keys look like "dps.article.author".
		return "dps.article.";
	}
}
