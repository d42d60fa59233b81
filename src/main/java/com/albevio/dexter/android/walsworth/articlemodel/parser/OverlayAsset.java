package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;

/**
 * Base class for all assets used in an overlay.
 *
 */
class OverlayAsset {
  /**
   * The type stays RASTER unless a parser assigns another one.
   */
  public AssetType type = AssetType.RASTER;
  public String tag, id, source;
  public Dimension size;
} // OverlayAsset
