/*
 * Tests how CardTemplateDistiller turns a card template and the grid's cell size into pixel
 * geometry for the card, its inside, its image and its metadata group. template() builds every
 * template through the app's EntityFactory with the same margins, padding, border and image aspect
 * ratio, so only size and blueprint differ between cases. The distiller writes into a
 * DistilledCardTemplate and dispatches its distillationComplete signal.
 */
package com.albevio.dexter.android.walsworth.browseview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardTemplateDistillerTest {

	private static CardTemplate template(String name, int width, int height, CardTemplate.CardBlueprint blueprint) {
		CardTemplateDescriptor descriptor = new CardTemplateDescriptor();
		descriptor.selfHref = "/publication/pub1/cardTemplate/" + name;
		descriptor.width = width;
		descriptor.height = height;
		descriptor.isShell = false;
		descriptor.blueprint = blueprint;
		// Same box on every card: left margin 5px, right margin 5% of the frame width, top padding
		// 4px and left border 2px.
		descriptor.margins.put(CardTemplate.Layout.LEFT, "5px");
		descriptor.margins.put(CardTemplate.Layout.RIGHT, "5%");
		descriptor.padding.put(CardTemplate.Layout.TOP, "4px");
		descriptor.borders.get(CardTemplate.Layout.LEFT).stroke = "2px";
		descriptor.image = new CardTemplateDescriptor.TemplateImage();
		// Width over height is 2, so the image is half as high as it is wide.
		descriptor.image.aspectRatio = 2.0;
		EntityFactory factory = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(EntityFactory.class);
		return factory.getOrCreateCardTemplate(descriptor);
	}

	@Test
	public void cardSizeComesFromItsCellsLessItsMarginsAndTheImageSharesTheInsideByBlueprint() {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setToDefaults();
		DistilledCardTemplate dest = new DistilledCardTemplate();
		final boolean[] completed = { false };
		dest.distillationComplete.add(new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void v) {
				completed[0] = true;
			}
		});

		// 2x1 cells of 100x60 with a 10px gutter: a 210x60 frame. Margins 5px + 5% of 210 (10).
		CardTemplateDistiller.distill(dest, template("top", 2, 1, CardTemplate.CardBlueprint.IMAGE_ON_TOP),
				100, 60, 20, 10, 3, metrics);
		assertTrue(dest.initialized && completed[0]);
		// Width is 210 less margins of 5 + 10, which gives 195; no vertical margin is set, so
		// height stays 60.
		assertEquals(195, dest.width);
		assertEquals(60, dest.height);
		// The inside loses the 2px left border (195 - 2 = 193) and the 4px top padding (60 - 4 =
		// 56).
		assertEquals(193, dest.internalWidth);
		assertEquals(56, dest.internalHeight);
		// Image across the inside, half as high as wide but no higher than the inside.
		assertEquals(2, dest.image.left);
		assertEquals(4, dest.image.top);
		assertEquals(193, dest.image.width);
		// At ratio 2 an image 193 wide would be 96.5 high, so its height is capped at the inside
		// height, 56.
		assertEquals(56, dest.image.height);
		// The metadata group starts below the image (4 + 56 = 60) and has no height left.
		assertEquals(60, dest.metadataGroup.top);
		assertEquals(0, dest.metadataGroup.height);

		// Full-width image on the left of a one-row card spanning all 3 columns.
		DistilledCardTemplate left = new DistilledCardTemplate();
		CardTemplateDistiller.distill(left, template("left", -1, 1, CardTemplate.CardBlueprint.IMAGE_ON_LEFT),
				100, 60, 20, 10, 3, metrics);
		// Width -1 spans all three columns: 3 × 100 + 2 × 10 = 320, less margins of 5 and 5% of
		// 320, which is 16.
		assertEquals(320 - 5 - 16, left.width);
		// The inside height of 56 times the aspect ratio of 2 gives 112.
		assertEquals(112, left.image.width);
		// The metadata group starts right of the image, after the 2px border and 112px image, and
		// runs to the card's right edge.
		assertEquals(2 + 112, left.metadataGroup.left);
		assertEquals(left.width, left.metadataGroup.right);

		// No image without an image blueprint: the metadata group fills the inside.
		DistilledCardTemplate text = new DistilledCardTemplate();
		CardTemplateDistiller.distill(text, template("text", 1, 1, CardTemplate.CardBlueprint.METADATA_ONLY),
				100, 60, 20, 10, 3, metrics);
		// With METADATA_ONLY the image stays hidden.
		assertFalse(text.image.isVisible);
		assertEquals(text.internalWidth, text.metadataGroup.width);
		assertEquals(text.internalHeight, text.metadataGroup.height);
	}
}
