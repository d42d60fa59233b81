/*
 * Builds the layered crossfade views that show a tile's content, and HTML views for dynamic
 * content. contentForTile picks a path by the runtime type of the tile's content: raster content
 * gets a thumbnail background and a content foreground, while PDF content gets a background, a
 * foreground and a viewport overlay, all scaled by a factor derived from the article and tile
 * geometry. Every layer takes a renderer from the injected RendererFactory and shares the injected
 * SignalFactory, so both fields must be set before any method runs; the injection adapter sets
 * them right after construction.
 */
package com.albevio.dexter.android.walsworth.content;

import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injection graph hands out one shared instance, and its only state is the two injected
 * factories.
 */
@Singleton
public class ContentFactory {

    // injectables
    @Inject SignalFactory _signalFactory;
    /**
     * These fields are package-private rather than private so the generated injection adapter can
     * assign them directly after calling the no-argument constructor.
     */
    @Inject RendererFactory _rendererFactory;

    @Inject
    public ContentFactory() {}

    /**
     * Whole-tile overload: it passes pinch-zoom index 0 and no sub-page window, so a PDF tile
     * takes its background from the thumbnail rather than from a windowed render of the PDF.
     */
    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, float anchorScale) {
      return contentForTile(collectionContext, article, tile, 0, null, anchorScale);
    }

    /**
     * Returns null when the tile is null or its content is neither a RasterAsset nor a PdfAsset,
     * so callers must handle a missing view.
     */
    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, int pinchZoomIndex, Rect tileWindow, float anchorScale) {
        // if there is no tile or content, skip creation
        CrossfadeView view = null;
        if (tile != null) {
            // cast the thumbnail. make sure that it's not a pdf before casting
            RasterAsset browseThumb = null;
            // Only a raster thumbnail can serve as a background; a PDF thumbnail is treated as
            // absent.
            if (tile.browseThumbnail instanceof RasterAsset) {
              browseThumb = (RasterAsset)tile.browseThumbnail;
            }

            // construct the content view.  Sometimes content is missing
            if (tile.content instanceof RasterAsset) {
                view = this.contentForRasterAsset(collectionContext,
                                                  (RasterAsset)tile.content,
                                                  browseThumb,
                                                  anchorScale);
            } else if (tile.content instanceof PdfAsset) {
                view = this.contentForPdfAsset(collectionContext,
                                               article,
                                               tile,
                                               browseThumb,
                                               tileWindow,
                                               anchorScale);
            }
        }
        return view;
    }

    private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset content, RasterAsset thumbnail, float anchorScale) {
        // Without a raster thumbnail the background is null; both layers use a scale adjuster of
        // 1, and the crossfade gets no overlay.
        AssetView back = (thumbnail == null) ? null : new AssetView(collectionContext, thumbnail, _rendererFactory.rendererForAsset(thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, 1.f, _signalFactory);
        AssetView fore = new AssetView(collectionContext, content, _rendererFactory.rendererForAsset(content), LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, 1.f, _signalFactory);
        return new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, back, fore, null, _signalFactory, -1);
    }

    private CrossfadeView contentForPdfAsset(CollectionContext collectionContext,
                                             Article article,
                                             Tile tile,
                                             RasterAsset thumbnail,
                                             Rect tileWindow,
                                             float anchorScale) {
      PdfAsset content = (PdfAsset)tile.content;

      DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s",
                                            content.uri,
                                            (thumbnail == null ? null : thumbnail.uri),
                                            tileWindow);

      // compute the scale that the article has applied to this PDF, if the article is fit-to-screen
      // the PDF scale is computed directly from the tile size.  Otherwise, it is computed from
      // document dimensions
      Dimension articleDimensions = article.getDimensions();
      // Casting to float avoids integer division. Fit-to-screen example: bounds width 768 over
      // dimensions width 1536 gives 0.5. Otherwise the article width is used, e.g. 1024 over 2048,
      // which also gives 0.5.
      float scalingFactorAdjuster;
      if (article.isFitToScreen()) {
        scalingFactorAdjuster = (float)tile.bounds.width() / (float)tile.dimensions.width;
      } else {
        scalingFactorAdjuster = (float)articleDimensions.width / (float)tile.dimensions.width;
      }
      // A zero factor would collapse every layer's scale, so it falls back to 1 and a warning is
      // logged.
      if (scalingFactorAdjuster == 0) {
        scalingFactorAdjuster = 1f;
        DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", content.uri);
      }

      // create lower thumbnail view if a sub-page region is given or a thumbnail is available
      AssetView background;
      // A sub-page window takes precedence over the thumbnail: the PDF itself is rendered for that
      // window at one eighth of the adjuster, e.g. 0.5 / 8 = 0.0625, giving a low-resolution
      // backdrop.
      if (tileWindow != null) {
        background = new AssetView(collectionContext,
                                   content,
                                   _rendererFactory.rendererForPdfAsset(content, false, tileWindow),
                                   LoadPriority.ContentType.TILE_BACKGROUND,
                                   anchorScale,
                                   scalingFactorAdjuster / 8.0f,
                                   _signalFactory);
      } else if (thumbnail == null) {
        background = null;
      } else {
        background =  new AssetView(collectionContext,
                                    thumbnail,
                                    _rendererFactory.rendererForAsset(thumbnail),
                                    LoadPriority.ContentType.TILE_BACKGROUND,
                                    anchorScale,
                                    scalingFactorAdjuster,
                                    _signalFactory);
      }

      // create the foreground view
      AssetView foreground;
      // Fit-to-screen articles use a plain AssetView. Otherwise a PdfAssetView is built, and the
      // cast throws ClassCastException if the factory returns a renderer of another type.
      if (article.isFitToScreen()) {
        foreground = new AssetView(collectionContext,
                                   content,
                                   _rendererFactory.rendererForPdfAsset(content, false, tileWindow),
                                   LoadPriority.ContentType.TILE_FOREGROUND,
                                   anchorScale,
                                   scalingFactorAdjuster,
                                   _signalFactory);
      } else {
        foreground = new PdfAssetView(collectionContext,
                                      content,
                                      (PdfAssetRenderer)_rendererFactory.rendererForPdfAsset(content, false, tileWindow),
                                      LoadPriority.ContentType.TILE_FOREGROUND,
                                      anchorScale,
                                      scalingFactorAdjuster,
                                      _signalFactory);
      }

      // build the overlay view.  this is always constructed in the same way since
      // it shares the same asset
      AssetView overlay =  new AssetView(collectionContext,
                                         content,
                                         _rendererFactory.rendererForPdfAsset(content, true, tileWindow),
                                         LoadPriority.ContentType.TILE_VIEWPORT,
                                         anchorScale,
                                         scalingFactorAdjuster,
                                         _signalFactory);

      // create crossfade view
      CrossfadeView cfview = new CrossfadeView(collectionContext.getActivity(),
                                               LoadPriority.ContentType.TILE_BACKGROUND,
                                               background,
                                               foreground,
                                               overlay,
                                               _signalFactory,
                                               -1);
      return cfview;
    }

    /**
     * The named anchor is taken from the activity context's dynamic content through
     * getAndResetNamedAnchor and handed to the HTML view along with the migration flag.
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, DynamicContentContext activityContext, Uri html, boolean isMigrated) {
      DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
      return new HtmlAssetView(collectionContext, activityContext, html, LoadPriority.ContentType.TILE_FOREGROUND, activityContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isMigrated);
    }
}
