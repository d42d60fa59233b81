package com.albevio.dexter.android.walsworth.browseview.utils;

import android.util.DisplayMetrics;

import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.CardTemplate.Layout;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.utils.UiUtils;

import java.util.Map;

/**
 * Turns a CardTemplate, whose sizes are dimension strings ("12dip", "5%", "3px"...), into the pixel
 * layout of one card (a DistilledCardTemplate) for a grid of the given cell size, margin and
 * gutter. Percentages are taken of the card's width for horizontal sizes and of its height for
 * vertical ones.
 *
 * The card spans w columns (-1: all of them) and h rows: its frame is w * cellWidth + (w - 1) *
 * gutter wide and h * cellHeight + (h - 1) * gutter high. The card's margins are taken off the
 * frame; inside the card, its borders and padding are taken off to give the internal area, which
 * the image and the metadata group share as the blueprint says:
 * <ul>
 * <li>IMAGE_ON_TOP: the image spans the width, its height set by its aspect ratio; the metadata
 * group fills the rest below it.</li>
 * <li>IMAGE_ON_LEFT / IMAGE_ON_RIGHT: the image spans the height, its width set by its aspect
 * ratio; the metadata group fills the rest beside it.</li>
 * <li>FULL_IMAGE: the image and the metadata group both fill the internal area.</li>
 * <li>METADATA_ONLY: no image; the metadata group fills the internal area.</li>
 * </ul>
 * An image without aspect ratio takes half of the internal area. All coordinates are relative to
 * the card's own top left corner.
 */
public class CardTemplateDistiller {

	private static final String DEFAULT_FONT_SIZE = "12dip";

	private CardTemplateDistiller() {
	}

	public static void distill(DistilledCardTemplate dest, CardTemplate template, int cellWidth, int cellHeight,
			int margin, int gutter, int numColumns, DisplayMetrics metrics) {
		int columns = template.getWidth() == -1 ? numColumns : Math.max(1, template.getWidth());
		int rows = Math.max(1, template.getHeight());
		int frameWidth = columns * cellWidth + (columns - 1) * gutter;
		int frameHeight = rows * cellHeight + (rows - 1) * gutter;

		dest.blueprint = template.getBlueprint() != null ? template.getBlueprint() : CardTemplate.CardBlueprint.METADATA_ONLY;
		dest.backgroundColor = template.getBackgroundColor();

		// Card margins, then the card's size
		dest.marginLeft = px(template.getMargin(Layout.LEFT), frameWidth, metrics);
		dest.marginRight = px(template.getMargin(Layout.RIGHT), frameWidth, metrics);
		dest.marginTop = px(template.getMargin(Layout.TOP), frameHeight, metrics);
		dest.marginBottom = px(template.getMargin(Layout.BOTTOM), frameHeight, metrics);
		dest.width = Math.max(0, frameWidth - dest.marginLeft - dest.marginRight);
		dest.height = Math.max(0, frameHeight - dest.marginTop - dest.marginBottom);

		// Borders and padding
		dest.borderLeft = border(template.getBorder(Layout.LEFT), metrics);
		dest.borderRight = border(template.getBorder(Layout.RIGHT), metrics);
		dest.borderTop = border(template.getBorder(Layout.TOP), metrics);
		dest.borderBottom = border(template.getBorder(Layout.BOTTOM), metrics);
		dest.paddingLeft = px(template.getPadding(Layout.LEFT), dest.width, metrics);
		dest.paddingRight = px(template.getPadding(Layout.RIGHT), dest.width, metrics);
		dest.paddingTop = px(template.getPadding(Layout.TOP), dest.height, metrics);
		dest.paddingBottom = px(template.getPadding(Layout.BOTTOM), dest.height, metrics);

		int innerLeft = dest.borderLeft.stroke + dest.paddingLeft;
		int innerTop = dest.borderTop.stroke + dest.paddingTop;
		int innerRight = dest.width - dest.borderRight.stroke - dest.paddingRight;
		int innerBottom = dest.height - dest.borderBottom.stroke - dest.paddingBottom;
		dest.internalWidth = Math.max(0, innerRight - innerLeft);
		dest.internalHeight = Math.max(0, innerBottom - innerTop);

		// Image and metadata areas
		DistilledCardTemplate.DistilledTemplateImage image = new DistilledCardTemplate.DistilledTemplateImage();
		CardTemplateDescriptor.TemplateImage templateImage = template.getImage();
		boolean hasImage = templateImage != null && dest.blueprint != CardTemplate.CardBlueprint.METADATA_ONLY;
		int groupLeft = innerLeft, groupTop = innerTop, groupRight = innerLeft + dest.internalWidth, groupBottom = innerTop + dest.internalHeight;

		if (hasImage) {
			image.isVisible = true;
			image.backgroundColor = templateImage.backgroundColor;
			image.overlayColor = templateImage.overlayColor;
			Map<Layout, String> margins = templateImage.margins;
			int mLeft = px(margins.get(Layout.LEFT), dest.internalWidth, metrics);
			int mRight = px(margins.get(Layout.RIGHT), dest.internalWidth, metrics);
			int mTop = px(margins.get(Layout.TOP), dest.internalHeight, metrics);
			int mBottom = px(margins.get(Layout.BOTTOM), dest.internalHeight, metrics);
			double ratio = templateImage.aspectRatio;

			switch (dest.blueprint) {
				case IMAGE_ON_TOP: {
					int width = Math.max(0, dest.internalWidth - mLeft - mRight);
					int height = ratio > 0 ? (int) Math.round(width / ratio) : dest.internalHeight / 2;
					height = Math.min(height, Math.max(0, dest.internalHeight - mTop - mBottom));
					image.left = innerLeft + mLeft;
					image.top = innerTop + mTop;
					image.right = image.left + width;
					image.bottom = image.top + height;
					groupTop = image.bottom + mBottom;
					break;
				}
				case IMAGE_ON_LEFT:
				case IMAGE_ON_RIGHT: {
					int height = Math.max(0, dest.internalHeight - mTop - mBottom);
					int width = ratio > 0 ? (int) Math.round(height * ratio) : dest.internalWidth / 2;
					width = Math.min(width, Math.max(0, dest.internalWidth - mLeft - mRight));
					image.top = innerTop + mTop;
					image.bottom = image.top + height;
					if (dest.blueprint == CardTemplate.CardBlueprint.IMAGE_ON_LEFT) {
						image.left = innerLeft + mLeft;
						image.right = image.left + width;
						groupLeft = image.right + mRight;
					} else {
						image.right = innerLeft + dest.internalWidth - mRight;
						image.left = image.right - width;
						groupRight = image.left - mLeft;
					}
					break;
				}
				case FULL_IMAGE:
				default:
					image.left = innerLeft + mLeft;
					image.top = innerTop + mTop;
					image.right = Math.max(image.left, innerLeft + dest.internalWidth - mRight);
					image.bottom = Math.max(image.top, innerTop + dest.internalHeight - mBottom);
					break;
			}
			image.width = image.right - image.left;
			image.height = image.bottom - image.top;
		} else {
			image.isVisible = false;
		}
		dest.image = image;
		dest.metadataGroup = distillMetadataGroup(template.getMetadataGroup(), groupLeft, groupTop,
				Math.max(groupLeft, groupRight), Math.max(groupTop, groupBottom), metrics);

		dest.initialized = true;
		if (dest.distillationComplete != null) {
			dest.distillationComplete.dispatch(null);
		}
	}

	private static DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(CardTemplateDescriptor.MetadataGroup group,
			int areaLeft, int areaTop, int areaRight, int areaBottom, DisplayMetrics metrics) {
		DistilledCardTemplate.DistilledMetadataGroup result = new DistilledCardTemplate.DistilledMetadataGroup();
		if (group == null) {
			group = new CardTemplateDescriptor.MetadataGroup();
		}
		int areaWidth = areaRight - areaLeft;
		int areaHeight = areaBottom - areaTop;
		int mLeft = px(group.margins.get(Layout.LEFT), areaWidth, metrics);
		int mRight = px(group.margins.get(Layout.RIGHT), areaWidth, metrics);
		int mTop = px(group.margins.get(Layout.TOP), areaHeight, metrics);
		int mBottom = px(group.margins.get(Layout.BOTTOM), areaHeight, metrics);

		result.left = areaLeft + mLeft;
		result.top = areaTop + mTop;
		result.right = Math.max(result.left, areaRight - mRight);
		result.bottom = Math.max(result.top, areaBottom - mBottom);
		result.width = result.right - result.left;
		result.height = result.bottom - result.top;
		result.paddingLeft = px(group.padding.get(Layout.LEFT), result.width, metrics);
		result.paddingRight = px(group.padding.get(Layout.RIGHT), result.width, metrics);
		result.paddingTop = px(group.padding.get(Layout.TOP), result.height, metrics);
		result.paddingBottom = px(group.padding.get(Layout.BOTTOM), result.height, metrics);
		result.align = group.align != null ? group.align : CardTemplate.GroupAlignment.TOP;
		result.backgroundColor = group.backgroundColor;

		int fieldAreaWidth = Math.max(0, result.width - result.paddingLeft - result.paddingRight);
		result.field1 = distillTextField(group.field1, fieldAreaWidth, metrics);
		result.field2 = distillTextField(group.field2, fieldAreaWidth, metrics);
		result.field3 = distillTextField(group.field3, fieldAreaWidth, metrics);
		return result;
	}

	/**
	 * The font size comes out in sp (TextView.setTextSize), the added line height in pixels, the
	 * letter spacing in ems; "auto" leading and letter spacing give 0.
	 */
	private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField field,
			int areaWidth, DisplayMetrics metrics) {
		if (field == null) {
			return null;
		}
		DistilledCardTemplate.DistilledTextField result = new DistilledCardTemplate.DistilledTextField();
		result.fontFace = field.fontFace;
		result.fontColor = field.fontColor;
		result.backgroundColor = field.backgroundColor;
		result.align = field.align != null ? field.align : CardTemplate.TextAlignment.LEFT;

		int fontPx = UiUtils.dimensionalStringToPx(field.fontSize != null ? field.fontSize : DEFAULT_FONT_SIZE,
				UiUtils.dimensionalStringToPx(DEFAULT_FONT_SIZE, 0, metrics), metrics);
		float scaledDensity = metrics.scaledDensity > 0 ? metrics.scaledDensity : 1f;
		result.fontSize = Math.round(fontPx / scaledDensity);

		if (field.leading != null && !"auto".equalsIgnoreCase(field.leading.trim())) {
			int leadingPx = UiUtils.dimensionalStringToPx(field.leading, fontPx, fontPx, metrics);
			result.addedLineHeight = Math.max(0, leadingPx - fontPx);
		}
		if (field.letterSpacing != null && !"auto".equalsIgnoreCase(field.letterSpacing.trim()) && fontPx > 0) {
			int spacingPx = UiUtils.dimensionalStringToPx(field.letterSpacing, 0, fontPx, metrics);
			result.letterSpacing = spacingPx / (float) fontPx;
		}

		result.marginLeft = px(field.margins.get(Layout.LEFT), areaWidth, metrics);
		result.marginRight = px(field.margins.get(Layout.RIGHT), areaWidth, metrics);
		result.marginTop = px(field.margins.get(Layout.TOP), 0, metrics);
		result.marginBottom = px(field.margins.get(Layout.BOTTOM), 0, metrics);
		result.width = Math.max(0, areaWidth - result.marginLeft - result.marginRight);
		result.paddingLeft = px(field.padding.get(Layout.LEFT), result.width, metrics);
		result.paddingRight = px(field.padding.get(Layout.RIGHT), result.width, metrics);
		result.paddingTop = px(field.padding.get(Layout.TOP), 0, metrics);
		result.paddingBottom = px(field.padding.get(Layout.BOTTOM), 0, metrics);
		return result;
	}

	private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border border, DisplayMetrics metrics) {
		DistilledCardTemplate.DistilledBorder result = new DistilledCardTemplate.DistilledBorder();
		if (border != null) {
			result.color = border.color;
			result.stroke = UiUtils.dimensionalStringToPx(border.stroke, 0, metrics);
		}
		return result;
	}

	private static int px(String dimension, int fullAmount, DisplayMetrics metrics) {
		return UiUtils.dimensionalStringToPx(dimension, 0, fullAmount, metrics);
	}
}
