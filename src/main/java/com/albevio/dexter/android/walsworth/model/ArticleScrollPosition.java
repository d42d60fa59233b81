package com.albevio.dexter.android.walsworth.model;

import java.util.Locale;

/**
 * Where an article is scrolled to. Three forms exist:
 * <ul>
 * <li>a fixed-layout position: the pixel offset along the scroll axis with the first, last and
 * focus tile indexes of the viewport;</li>
 * <li>a requested position (from a navto link or a jump to an end): a tile position whose integer
 * part is the tile and whose fraction is the distance into it (-1 means the last tile), or a
 * percentage of the whole article. Its pixel offset must be worked out again
 * (FORCE_RECALCULATE_PIXELOFFSET);</li>
 * <li>an HTML position: an unscaled pixel offset with the scale factor it was taken at.</li>
 * </ul>
 * Tile indexes that are not known are -1; a scale factor that is not known is NaN.
 */
public class ArticleScrollPosition extends ScrollPosition {

	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions {
		FORCE_RECALCULATE_PIXELOFFSET
	}

	public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

	private final int _pixelOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	private final double _fractionOffset;
	private final boolean _isPercentage;
	private final float _scaleFactor;
	private final ScrollPositionOptions _options;

	public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
		this(pixelOffset, firstIndex, lastIndex, focusIndex, 0.0, false, Float.NaN, null);
	}

	/**
	 * @param tilePos a tile position, for example 2.25 is a quarter into tile 2 and -1 is the
	 *        last tile; or, when isPercent, a percentage from 0 to 100 of the article
	 */
	public ArticleScrollPosition(double tilePos, boolean isPercent) {
		// The requested tile is the one in view (first = last = focus) until the view reports its
		// own window.
		this(0, requestedTile(tilePos, isPercent), requestedTile(tilePos, isPercent),
				requestedTile(tilePos, isPercent),
				isPercent ? tilePos : (tilePos == -1.0 ? 0.0 : tilePos - Math.floor(tilePos)),
				isPercent, Float.NaN, ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
	}

	private static int requestedTile(double tilePos, boolean isPercent) {
		return isPercent ? 0 : (tilePos == -1.0 ? -1 : (int) Math.floor(tilePos));
	}

	public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
		this(pixelOffset, -1, -1, 0, 0.0, false, scaleFactor, null);
	}

	private ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex, double fractionOffset,
			boolean isPercentage, float scaleFactor, ScrollPositionOptions options) {
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
		_fractionOffset = fractionOffset;
		_isPercentage = isPercentage;
		_scaleFactor = scaleFactor;
		_options = options;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	/**
	 * The distance into the focus tile (0 to 1), or the percentage of the article when
	 * isPercentage().
	 */
	public double getFractionOffset() {
		return _fractionOffset;
	}

	public boolean isPercentage() {
		return _isPercentage;
	}

	public float getScaleFactor() {
		return _scaleFactor;
	}

	/**
	 * Null for a position read from the view.
	 */
	public ScrollPositionOptions getOptions() {
		return _options;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ArticleScrollPosition)) {
			return false;
		}
		ArticleScrollPosition that = (ArticleScrollPosition) o;
		return _pixelOffset == that._pixelOffset
				&& _firstIndex == that._firstIndex
				&& _lastIndex == that._lastIndex
				&& _focusIndex == that._focusIndex
				&& Double.compare(_fractionOffset, that._fractionOffset) == 0
				&& _isPercentage == that._isPercentage
				&& Float.compare(_scaleFactor, that._scaleFactor) == 0
				&& _options == that._options;
	}

	@Override
	public int hashCode() {
		int result = _pixelOffset;
		result = 31 * result + _firstIndex;
		result = 31 * result + _lastIndex;
		result = 31 * result + _focusIndex;
		long fraction = Double.doubleToLongBits(_fractionOffset);
		result = 31 * result + (int) (fraction ^ (fraction >>> 32));
		return result;
	}

	/**
	 * True when the other position shows the same interval of tiles, whatever its focus.
	 */
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		if (!(other instanceof ArticleScrollPosition)) {
			return false;
		}
		ArticleScrollPosition that = (ArticleScrollPosition) other;
		return _firstIndex == that._firstIndex && _lastIndex == that._lastIndex;
	}

	/**
	 * A requested position needs a tile (or -1 for the last one) and a fraction inside it, or a
	 * percentage from 0 to 100. A position with a known interval needs its focus inside it.
	 */
	@Override
	public boolean isValid() {
		if (_options == ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
			if (_isPercentage) {
				return _fractionOffset >= 0.0 && _fractionOffset <= 100.0;
			}
			return _focusIndex >= -1 && _fractionOffset >= 0.0 && _fractionOffset < 1.0;
		}
		if (_firstIndex < 0 && _lastIndex < 0) {
			return true;
		}
		return _firstIndex <= _focusIndex && _focusIndex <= _lastIndex;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s: Offset: %d, First: %d, Last: %d, Focus: %d, Fraction: %f%s, Scale: %f, Options: %s",
				getClass().getSimpleName(), _pixelOffset, _firstIndex, _lastIndex, _focusIndex, _fractionOffset,
				_isPercentage ? "%" : "", _scaleFactor, _options);
	}
}
