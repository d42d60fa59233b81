package com.albevio.dexter.android.walsworth.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HtmlAsset;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a fixed-layout article: the article XML (pages and their renditions, through
 * {@link ArticleXmlSaxParser}) and the optional overlays XML (through
 * {@link OverlaysXmlSaxParser}), and lays them out as tiles carrying their overlays.
 */
@Singleton
public class ArticleXmlReader
{
	@Inject
	public ArticleXmlReader() {}

	/**
	 * @param article the article being read (for logging)
	 * @param inArticleXml the article XML; closed when done
	 * @param inOverlaysXml the overlays XML, or null; closed when done
	 * @param root the article's folder, which hrefs are relative to
	 * @param skipOverlays whether to leave the overlays XML unread
	 * @return the descriptor with layout, dimensions, pages, tiles and overlays filled
	 * @throws ArticleReaderException if either document cannot be parsed
	 */
	public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml, File root,
			boolean skipOverlays) throws ArticleReaderException
	{
		Uri rootUri = Uri.fromFile(root);
		ArticleDescriptor ad = new ArticleDescriptor();
		ad.root = root;
		ad.isLegacyFolioFormat = false;
		try {
			ArticleXmlSaxParser.parseArticleXmlToInternalModel(inArticleXml, rootUri, ad);
			if (ad.formatVersion == null) {
				ad.formatVersion = ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
			}
			if (ad.layoutPolicy == null) {
				ad.layoutPolicy = LayoutType.HORIZONTAL;
			}
			if (ad.isSmoothscrolling == null) {
				ad.isSmoothscrolling = false;
			}

			ad.tiles = createTiles(ad);
			ad.pages = ad.tiles.size();

			List<Overlay> overlays = new ArrayList<Overlay>();
			if (inOverlaysXml != null && !skipOverlays) {
				overlays = OverlaysXmlSaxParser.parseOverlaysXml(inOverlaysXml, rootUri);
				inOverlaysXml = null;
			}
			ad.overlays = overlays;
			assignOverlaysToTiles(ad.tiles, overlays);
		}
		catch (ArticleReaderException e) {
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article %s", article == null ? null : DpsLog.getName(article));
			throw e;
		}
		catch (RuntimeException e) {
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article %s", article == null ? null : DpsLog.getName(article));
			throw new ArticleReaderException(e);
		}
		finally {
			AbstractXmlSaxParser.close(inOverlaysXml);
		}
		return ad;
	}

	/**
	 * Lays out one tile per page: side by side for horizontal articles, one below the other for
	 * vertical ones. A smooth scrolling vertical article keeps each page's own height (scaled to
	 * the article width); otherwise every page takes the article's size.
	 */
	static List<Tile> createTiles(ArticleDescriptor ad)
	{
		List<Tile> tiles = new ArrayList<Tile>();
		if (ad.assets == null) {
			return tiles;
		}
		Dimension article = ad.dimensions != null ? ad.dimensions : Dimension.NULL;
		boolean horizontal = ad.layoutPolicy == LayoutType.HORIZONTAL;
		boolean smooth = ad.isSmoothscrolling != null && ad.isSmoothscrolling;
		int offset = 0;
		for (ContentStackAsset stack : ad.assets) {
			int index = tiles.size();
			Asset content = toAsset(stack.content);
			Dimension size = stack.content.size != null && stack.content.size.isValid() ? stack.content.size : article;
			Rect bounds;
			if (horizontal) {
				bounds = new Rect(offset, 0, offset + article.width, article.height);
				offset += article.width;
			}
			else {
				int height = article.height;
				if (smooth && size.isValid() && article.width > 0) {
					height = Math.round((float) size.height * article.width / size.width);
				}
				bounds = new Rect(0, offset, article.width, offset + height);
				offset += height;
			}
			tiles.add(new Tile(index, content, size, bounds, toAsset(stack.thumbnail), toAsset(stack.scrubber)));
		}
		return tiles;
	}

	private static Asset toAsset(AssetRendition rendition)
	{
		if (rendition == null) {
			return null;
		}
		switch (rendition.type) {
			case PDF:
				return new PdfAsset(rendition.uri, rendition.source, pdfPageIndex(rendition.source), rendition.size);
			case HTML:
				return new HtmlAsset(rendition.uri, rendition.source, rendition.size);
			case RASTER:
			default:
				return new RasterAsset(rendition.uri, rendition.source, rendition.size);
		}
	}

	/**
	 * @return the 1-based page of a PDF href ending in "#n", or 1
	 */
	static int pdfPageIndex(String source)
	{
		int hash = source == null ? -1 : source.lastIndexOf('#');
		if (hash >= 0) {
			try {
				return Integer.parseInt(source.substring(hash + 1));
			} catch (NumberFormatException e) {
				// not a page index
			}
		}
		return 1;
	}

	/**
	 * Adds each top-level overlay to every tile its bounds meet, and those tiles to the overlay.
	 */
	static void assignOverlaysToTiles(List<Tile> tiles, List<Overlay> overlays)
	{
		for (Overlay overlay : overlays) {
			if (overlay.bounds == null) {
				continue;
			}
			for (Tile tile : tiles) {
				if (Rect.intersects(tile.bounds, overlay.bounds)) {
					tile.overlays.add(overlay);
					overlay.tiles.add(tile);
				}
			}
		}
	}
}
