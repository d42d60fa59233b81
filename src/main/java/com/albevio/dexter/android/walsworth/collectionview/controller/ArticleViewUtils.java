package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.HtmlAsset;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ArticleScrollPosition;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance. Its dependencies are field-injected after the constructor runs, so they are
 * still null inside the constructor.
 */
@Singleton
public class ArticleViewUtils {
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;

	@Inject
	public ArticleViewUtils() {
	}
	
	/**
	 * Is this ContentElement an HTML article?
	 * @param contentElementWithArticle Article or article wrapper
	 * @return True iff the Article's content is HTML
	 */
	public boolean isHtmlArticle(ContentElement<?> contentElementWithArticle) {
		return isJupiterHtmlArticle(contentElementWithArticle) || isLegacyHtmlArticle(contentElementWithArticle);
	}
	
	/**
	 * A PhoneGap-served article counts as HTML whatever its manifest says. Otherwise it needs a
	 * manifest with an HTML index type. Non-Articles always return false.
	 */
	public boolean isJupiterHtmlArticle(ContentElement<?> contentElementWithArticle) {
		boolean isJupiterHtmlArticle = false;
		if (contentElementWithArticle instanceof Article) {
			Article article = (Article) contentElementWithArticle;
			if (article.isServedFromPhoneGap()) {
				isJupiterHtmlArticle = true;
			} else {
				DynamicContentManifestDescriptor manifest = article.getManifest();
				if ((manifest != null) && manifest.isHtmlIndexType()) {
					isJupiterHtmlArticle = true;
				}
			}
		}
		return isJupiterHtmlArticle;
	}
	
	public boolean isLegacyHtmlArticle(ContentElement<?> contentElementWithArticle) {
		boolean isLegacyHtmlArticle = false;
		if (contentElementWithArticle instanceof Article) {
			List<Tile> tiles = ((Article) contentElementWithArticle).getTiles();

			// Exactly one tile, and that tile holds an HtmlAsset. Zero tiles or several tiles give
			// false.
			isLegacyHtmlArticle = (tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset);
		}
		return isLegacyHtmlArticle;
	}

	/**
	 * Sources are tried in order: the PhoneGap content href, then a manifest whose indexType is
	 * "text/html", then a single HtmlAsset tile. Returns null if none of them applies.
	 */
	public Uri getDynamicContentHtmlUri(DynamicContent content) {
		Uri htmlUri = null;
		if ((content instanceof Article) && ((Article)content).isServedFromPhoneGap()) {
			htmlUri = Uri.parse(content.getContentHref());
		} else {
			DynamicContentManifestDescriptor manifest = content.getManifest();
			if ((manifest != null) && "text/html".equals(manifest.indexType)) {
				File htmlFile = new File(content.getRoot(), manifest.indexHRef);
				htmlUri = Uri.fromFile(htmlFile);
			} else if (content instanceof Article) {
				List<Tile> tiles = ((Article) content).getTiles();
				if ((tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset)) {
					File htmlFile = new File(content.getRoot(), tiles.get(0).content.source);
					htmlUri = Uri.fromFile(htmlFile);
				}
			}
		}
		return htmlUri;
	}
	
	public enum DirectoryType {
		ARTICLE_COLLECTION,
		FOLIO_ARTICLE,
		JUPITER_ARTICLE,
		NONE,			
	};

	/**
	 * Scans the root and one level of subdirectories only. File names are matched
	 * case-insensitively. If listFiles returns null (not a directory, or an I/O error), the result
	 * is NONE.
	 */
	public DirectoryType getSideloadedDirectoryType(File rootToExamine) {
		boolean containsJupiterManifest = false;
		boolean containsFolioManifest = false;
		boolean containsSubFolioManifest = false;
		boolean containsSubJupiterManifest = false;
		final File[] dirContents = rootToExamine.listFiles();
		if (null != dirContents)
		{
			for(File subFile : dirContents)
			{
				if (null == subFile)
				{
					// Bad listing, what can we do?
					continue;
				}
				
				if (0 == "manifest.xml".compareToIgnoreCase(subFile.getName()))
				{
					containsJupiterManifest = true;
				}
				else if (0 == "Folio.xml".compareToIgnoreCase(subFile.getName()))
				{
					containsFolioManifest = true;
				}
				else if (subFile.isDirectory())
				{
					// Check the nested directory for manifests -- nested ones indicate an
					//  article collection rather than a single article.
					final File[] subDirContents = subFile.listFiles();
					if (null != subDirContents)
					{
						for (File subSubFile : subDirContents)
						{
							if (null == subSubFile)
							{
								continue;
							}
							
							if (!containsSubFolioManifest && 0 == "Folio.xml".compareToIgnoreCase(subSubFile.getName()))
							{
								containsSubFolioManifest = true;
							}
							else if (!containsSubJupiterManifest && 0 == "manifest.xml".compareToIgnoreCase(subSubFile.getName()))
							{
								containsSubJupiterManifest = true;
							}

						}
					}
				}
			}
		}
		
		// Order sets precedence: a top-level manifest.xml always wins. Example: a root with
		// Folio.xml and sub/Folio.xml gives ARTICLE_COLLECTION. A nested Folio.xml with no
		// top-level Folio.xml gives NONE.
		return containsJupiterManifest ? DirectoryType.JUPITER_ARTICLE : // Jupiter article
					containsFolioManifest && !containsSubFolioManifest ? DirectoryType.FOLIO_ARTICLE : // Folio single-page article
					containsSubJupiterManifest || (containsFolioManifest && containsSubFolioManifest) ? DirectoryType.ARTICLE_COLLECTION : // nested manifest(s)
					DirectoryType.NONE; // no manifest(s)
	}
	
	/**
	 * Should we re-download the article and update the view?
	 * @param article The article to check.
	 * @param unwrappedActivityElement The Collection containing the article being analyzed.
	 * @return True iff we should re-download the article.
	 */
	public boolean needsUpdateOperation(Article article, Collection unwrappedActivityElement) {
		// The synchronous check runs before needsEntitlementRefresh and may queue a background
		// refresh as a side effect. When needsRefresh is true, short-circuiting skips both checks.
		return needsRefresh(article) || (needsSynchronousEntitlementRefresh(unwrappedActivityElement, article) && needsEntitlementRefresh(article));
	}
	
	public boolean needsRefresh(@SuppressWarnings({ "rawtypes", "SameParameterValue" }) ContentElement contentElement) {
		return contentElement.isShell() && !contentElement.isSideloaded();
	}

	/**
	 * The argument passed to isEntitled is true when the device is offline. Any element other than
	 * a Collection or Article throws.
	 */
	public boolean needsEntitlementRefresh(ContentElement element) {
		boolean refresh = true;
		
		// Don't refresh the entitlement if:
		//  -- the Article is sideloaded or free, or
		//  -- it's already entitled.
		// Anything other than a Collection or Article is rejected.
		if (element instanceof Collection) {
			refresh = !element.isEntitled(!_networkUtils.isOnline());
		}
		else if (element instanceof Article) {
			Article article = (Article) element;
			refresh = !(element.isSideloaded() ||
					(article.getAccessState() == AccessState.FREE) ||
					element.isEntitled(!_networkUtils.isOnline()));
		}
		else {
			throw new IllegalArgumentException("Unexpected ContentElement " + element);
		}

		return refresh;
	}

	/**
	 * Is it necessary to immediately update the entitlements of the given Collection?
	 *
	 * @param unwrappedActivityElement the Collection to interrogate
	 * @param unwrappedArticle the article related to the given Collection
	 * @return true iff the Collection has no entitlement and the article isn't free
	 */
	@SuppressWarnings("UnusedReturnValue")
	public boolean needsSynchronousEntitlementRefresh(final Collection unwrappedActivityElement, final Article unwrappedArticle) {
		// Make sure that we don't have a null entitlement
		boolean needsRefresh = false;
		// For free articles the refresh is queued on the executor and not awaited. This method
		// then returns false even though the entitlement is still missing.
		if (!unwrappedActivityElement.hasEntitlement()) {
			// If it's free, we can fix it asynchronously
			if (unwrappedArticle.getAccessState() == AccessState.FREE) {
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s",
						unwrappedActivityElement.getId());
				_executor.execute(new Runnable() {
					@Override
					public void run() {
						unwrappedActivityElement.refreshEntitlements();
					}
				});
			}
			else {
				// Otherwise, we need to wait to see if we get it
				needsRefresh = true;
			}
		}

		return needsRefresh;
	}

	/**
	 * After the Collection's children are updated, call this method to decide what offset to provide for the
	 * scroll position.
	 * @param collectionElement The collection element.
	 * @param unwrappedArticle The article.
	 * @param pageGapInDp Scrolling gap between pages.
	 * @return The desired scroll position offset.
	 */
	public int calculateArticleOffset(CollectionElement collectionElement, Article unwrappedArticle, int pageGapInDp) {
		int offset = 0;
		if ((collectionElement != null) && (unwrappedArticle != null)) {
			ArticleScrollPosition scrollPosition = (ArticleScrollPosition) collectionElement.getScrollPosition();
			List<Tile> tiles = unwrappedArticle.getTiles();
			if ((scrollPosition != null) && !tiles.isEmpty()) {
				boolean isArticleHorizontal = (unwrappedArticle.getLayoutPolicy() == LayoutType.HORIZONTAL);
				if (scrollPosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
					int focusIndex = 0;
					double fractionalOffset = scrollPosition.getFractionOffset();
					if (scrollPosition.isPercentage()) {
						int articleDimension = 0;
						for (Tile tile : tiles) {
							articleDimension += isArticleHorizontal ? tile.bounds.width() : tile.bounds.height();
						}
						// The fraction is a percentage from 0 to 100. Example, vertical tiles
						// 1000/1000/500 at 50%: total 2500, remaining 1250. The walk reaches tile
						// 1 with 250 left, giving fractionalOffset 0.25.
						double remaining = articleDimension * (fractionalOffset / 100.0);
						for (Tile tile : tiles) {
							int tileDimension = isArticleHorizontal ? tile.bounds.width() : tile.bounds.height();
							// The strict comparison keeps an exact boundary in the earlier tile,
							// with fraction 1.0. Above 100% the loop ends without a break, and
							// focusIndex equals tiles.size().
							if (remaining - tileDimension > 0) {
								remaining -= tileDimension;
								focusIndex += 1;
							}
							else {
								fractionalOffset = remaining / tileDimension;
								break;
							}
						}
					}
					else {
						focusIndex = scrollPosition.getFocusIndex();
					}
					// -1 or past the end means the start of the last tile. Any other negative
					// means the start of the first tile.
					if ((focusIndex == -1) || (focusIndex >= tiles.size())) {
						// This means scroll to the end of the article
						fractionalOffset = 0;
						focusIndex = tiles.size() - 1;
					}
					else if (focusIndex < 0) {
						focusIndex = 0;
						fractionalOffset = 0;
					}
		
					Rect bounds = tiles.get(focusIndex).bounds;
					// Use Math.round here to round to the nearest integer boundary, then cast to an
					//  integer before adding to the tile's origin.
					offset = isArticleHorizontal ? 
							bounds.left + (int) Math.round(bounds.width()*fractionalOffset) :
							bounds.top + (int) Math.round(bounds.height()*fractionalOffset) + ((focusIndex-1)*pageGapInDp);
				}
				else {
					// Any other option uses the stored pixel offset unchanged.
					offset = scrollPosition.getPixelOffset();
				}
			}
		}

		return offset;
	}
}
