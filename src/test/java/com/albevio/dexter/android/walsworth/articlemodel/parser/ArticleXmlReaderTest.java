/*
 * Tests the article readers on inline documents. ArticleXmlReader reads an article file plus an
 * overlays file, and FolioXmlReader reads the single-file folio format. ManifestJsonReader is
 * given empty input. The XML tests check the descriptor each reader builds: layout, page tiles,
 * overlay fields, which tiles each overlay is attached to, and how states, bindings and
 * scrollable-frame children nest. The folder passed to the readers is where relative asset hrefs
 * are resolved into file URIs. stream() turns strings into input, so no files are needed.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.HyperlinkOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.NextStateOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ScrollableFrameOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleXmlReaderTest {

	/**
	 * Two pages side by side; only the first gives its size, and the second adds a thumbnail
	 * rendition.
	 */
	private static final String ARTICLE =
			"<article version=\"2.0\" layout=\"horizontal\" width=\"768\" height=\"1024\"><content>"
			+ "<page><rendition type=\"raster\" href=\"p1.png\" width=\"768\" height=\"1024\"/></page>"
			+ "<page><rendition type=\"raster\" href=\"p2.png\"/><rendition role=\"thumbnail\" type=\"raster\" href=\"t2.png\"/></page>"
			+ "</content></article>";

	/**
	 * Six top-level overlays in document order: image, hyperlink, multistate, button, video and
	 * scrollable frame. The image inside unknownElement is expected to be skipped.
	 */
	private static final String OVERLAYS =
			"<overlays version=\"1.0\">"
			+ "<image id=\"img\" x=\"10\" y=\"20\" width=\"100\" height=\"50\" description=\"A photo\">"
			+ "<asset href=\"img/a.png\" width=\"200\" height=\"100\"/><asset role=\"thumbnail\" href=\"img/t.png\"/></image>"
			+ "<hyperlink id=\"link\" x=\"700\" y=\"0\" width=\"200\" height=\"40\" url=\"http://example.com/\" openInApp=\"true\"/>"
			+ "<multistate id=\"mso\" x=\"800\" y=\"100\" width=\"300\" height=\"200\" defaultState=\"s2\" swipe=\"horizontal\">"
			+ "<state id=\"s1\"><image id=\"g1\" x=\"0\" y=\"0\" width=\"300\" height=\"200\"><asset href=\"g1.png\"/></image></state>"
			+ "<state id=\"s2\"/></multistate>"
			+ "<button id=\"next\" x=\"800\" y=\"400\" width=\"48\" height=\"48\">"
			+ "<asset role=\"normal\" href=\"n.png\"/><asset role=\"down\" href=\"d.png\"/>"
			+ "<onEvent type=\"click\"><nextState target=\"mso\" forward=\"false\" stopAtEnd=\"true\"/></onEvent>"
			+ "<match target=\"mso\" attribute=\"state\" value=\"s2\" setAttribute=\"selected\" ifMatch=\"true\" ifNoMatch=\"false\"/>"
			+ "<unknownElement><image id=\"skipped\"/></unknownElement></button>"
			+ "<video id=\"movie\" x=\"0\" y=\"500\" width=\"320\" height=\"180\" href=\"media/m.mp4\" playInContext=\"false\"/>"
			+ "<scrollableFrame id=\"frame\" x=\"0\" y=\"700\" width=\"300\" height=\"100\" verticalScroll=\"true\""
			+ " contentX=\"0\" contentY=\"0\" contentWidth=\"300\" contentHeight=\"250\">"
			+ "<image id=\"low\" x=\"0\" y=\"150\" width=\"300\" height=\"50\"><asset href=\"low.png\"/></image></scrollableFrame>"
			+ "</overlays>";

	private static InputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsPagesAsTilesAndOverlaysOntoTheTilesTheyMeet() throws Exception {
		ArticleDescriptor ad = new ArticleXmlReader().readArticleXml(null, stream(ARTICLE), stream(OVERLAYS), new File("/root/a"), false);

		assertEquals(LayoutType.HORIZONTAL, ad.layoutPolicy);
		assertEquals(Integer.valueOf(2), ad.pages);
		// In a horizontal layout each tile follows the previous one, so tile 1 starts at x 768,
		// the width of tile 0.
		assertEquals(768, ad.tiles.get(1).bounds.left);
		assertTrue(ad.tiles.get(1).browseThumbnail instanceof RasterAsset);
		// Six: the image under unknownElement is dropped, and children of the multistate and the
		// frame are kept inside them rather than at the top level.
		assertEquals(6, ad.overlays.size());

		ImageOverlay image = (ImageOverlay) ad.overlays.get(0);
		assertEquals("A photo", image.contentDescriptionForAutomation);
		// right is x plus width: 10 + 100 = 110.
		assertEquals(110, image.bounds.right);
		// The main asset's href is resolved against /root/a into a file URI, while the thumbnail
		// keeps its href as source.
		assertEquals("file:///root/a/img/a.png", image.asset.uri.toString());
		assertEquals(200, image.asset.size.width);
		assertEquals("img/t.png", image.thumbnail.source);

		// The hyperlink spans both pages, so both tiles carry it.
		HyperlinkOverlay link = (HyperlinkOverlay) ad.overlays.get(1);
		assertTrue(link.openInApplication);
		// x 700 to 900 crosses the page boundary at 768, so the link lists two tiles.
		assertEquals(2, link.tiles.size());
		assertTrue(ad.tiles.get(0).overlays.contains(link));
		assertTrue(ad.tiles.get(1).overlays.contains(link));

		MultiStateOverlay mso = (MultiStateOverlay) ad.overlays.get(2);
		assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, mso.swipeBehavior);
		// defaultState gives an id, which the reader resolves to the state object; each state also
		// points back to its multistate.
		assertEquals("s2", mso.defaultState.id);
		assertSame(mso, mso.states.get("s1").parent);
		// A state's children live on the state, not among the top-level overlays.
		assertEquals("g1", mso.states.get("s1").children.get(0).id);

		ButtonOverlay button = (ButtonOverlay) ad.overlays.get(3);
		assertEquals("d.png", button.downAsset.source);
		// onEvent and match become two bindings in document order; the unknown element adds none.
		assertEquals(2, button.bindings.size());
		OnEventOverlayBinding click = (OnEventOverlayBinding) button.bindings.get(0);
		NextStateOverlayAction next = (NextStateOverlayAction) click.action;
		assertEquals("mso", next.target);
		// forward="false" gives isForwardDirection false, and stopAtEnd="true" gives stopAtEnd
		// true.
		assertTrue(!next.isForwardDirection && next.stopAtEnd);
		MatchOverlayBinding match = (MatchOverlayBinding) button.bindings.get(1);
		assertEquals("selected", match.attributeToSet);

		VideoOverlay video = (VideoOverlay) ad.overlays.get(4);
		assertTrue(!video.playInContext);
		// At x 0 to 320 the video lies inside page 0 (x 0 to 768), so it meets one tile.
		assertEquals(1, video.tiles.size());

		// A 250-high content in a 100-high frame gives three rows; the child at y 150..200 lies in row 1.
		ScrollableFrameOverlay frame = (ScrollableFrameOverlay) ad.overlays.get(5);
		// The outer dimension has one entry (300-wide content in a 300-wide frame) and the inner
		// has three (250 / 100 rounded up), so the grid is indexed by column, then row.
		assertEquals(1, frame.overlayChunkGrid.length);
		assertEquals(3, frame.overlayChunkGrid[0].length);
		assertEquals(0, frame.overlayChunkGrid[0][0].length);
		// Row 1 covers y 100 to 200 and holds the child at y 150 to 200; rows 0 and 2 are empty
		// arrays, not null.
		assertEquals("low", frame.overlayChunkGrid[0][1][0].id);
		assertEquals(0, frame.overlayChunkGrid[0][2].length);
	}

	@Test
	public void missingOverlaysLeaveTilesBareAndBadOverlaysFailTheRead() throws Exception {
		// A null overlays stream is accepted: no overlays, and every tile keeps an empty overlay
		// list.
		ArticleDescriptor ad = new ArticleXmlReader().readArticleXml(null, stream(ARTICLE), null, new File("/root/a"), false);
		assertEquals(0, ad.overlays.size());
		assertTrue(ad.tiles.get(0).overlays.isEmpty());

		try {
			// An unknown element inside onEvent fails the whole read, unlike the unknown element
			// under a button in OVERLAYS, which was skipped.
			new ArticleXmlReader().readArticleXml(null, stream(ARTICLE),
					stream("<overlays><button id=\"b\"><onEvent type=\"click\"><explode/></onEvent></button></overlays>"),
					new File("/root/a"), false);
			fail("an unknown action must fail the read");
		} catch (ArticleReaderException expected) {
			// expected
		}
	}

	@Test
	public void readsLegacyFolioWithSlideshowAndContainer() throws Exception {
		// The folio holds pages and overlays in one document; there are three overlayAssets, but
		// btn is only named by the layout's button.
		String folio = "<folio version=\"1.0\" width=\"768\" height=\"1024\" layout=\"vertical\">"
				+ "<page><rendition href=\"p1.png\"/></page><page><rendition href=\"p2.png\"/></page>"
				+ "<overlays>"
				+ "<overlay type=\"slideshow\" id=\"show\" x=\"0\" y=\"1100\" width=\"400\" height=\"300\" crossFade=\"false\">"
				+ "<overlayAsset id=\"a\" href=\"a.png\"/><overlayAsset id=\"b\" href=\"b.png\"/><overlayAsset id=\"btn\" href=\"btn.png\"/>"
				+ "<layout x=\"0\" y=\"0\" width=\"400\" height=\"250\">"
				+ "<button targetId=\"b\" defaultId=\"btn\" selectedId=\"btn\" x=\"10\" y=\"260\" width=\"30\" height=\"30\"/></layout>"
				+ "</overlay>"
				+ "<overlay type=\"container\" id=\"box\" x=\"0\" y=\"0\" width=\"200\" height=\"200\" defaultState=\"two\">"
				+ "<overlay type=\"image\" id=\"one-img\" x=\"0\" y=\"0\" width=\"200\" height=\"200\"><overlayAsset href=\"1.png\"/></overlay>"
				+ "<overlay type=\"image\" id=\"two-img\" x=\"0\" y=\"0\" width=\"200\" height=\"200\"><overlayAsset href=\"2.png\"/></overlay>"
				+ "<state id=\"one\" overlays=\"one-img\"/><state id=\"two\" overlays=\"two-img\"/>"
				+ "<event type=\"verticalSwipe\" handler=\"changeState\" reverse=\"true\"/>"
				+ "</overlay>"
				+ "</overlays></folio>";
		// No separate overlays stream: the folio carries its overlays inline.
		ArticleDescriptor ad = new FolioXmlReader().readArticleFolioXml(stream(folio), new File("/root/f"), false);

		assertTrue(ad.isLegacyFolioFormat);
		assertEquals(LayoutType.VERTICAL, ad.layoutPolicy);
		// In a vertical layout each tile sits below the previous one, so tile 1's top is tile 0's
		// height, 1024.
		assertEquals(1024, ad.tiles.get(1).bounds.top);

		MultiStateOverlay show = (MultiStateOverlay) ad.overlays.get(0);
		// Button images are not states.
		assertEquals(2, show.states.size());
		// crossFade="false" reads as a transition duration of zero.
		assertEquals(0, show.stateTransitionDuration);
		ImageOverlay b = (ImageOverlay) show.states.get("b").children.get(0);
		// Each slide's image takes the layout's height of 250, not the slideshow's 300.
		assertEquals(250, b.bounds.height());
		assertEquals("file:///root/f/b.png", b.asset.uri.toString());
		// The slideshow spans y 1100 to 1400, inside page 1 (y 1024 to 2048).
		assertTrue(ad.tiles.get(1).overlays.contains(show));

		ButtonOverlay button = (ButtonOverlay) ad.overlays.get(1);
		// The layout's button becomes a top-level overlay after the slideshow; its top is the
		// slideshow's y 1100 plus the button's y 260, which is 1360.
		assertEquals(1360, button.bounds.top);
		// normalAsset comes from defaultId, resolved to the href of the btn overlayAsset.
		assertEquals("btn.png", button.normalAsset.source);

		MultiStateOverlay box = (MultiStateOverlay) ad.overlays.get(2);
		assertEquals("two", box.defaultState.id);
		// A container state lists overlay ids, and the image with that id becomes the state's
		// child.
		assertEquals("one-img", box.states.get("one").children.get(0).id);
		// A verticalSwipe event with reverse="true" maps to VERTICAL_REVERSE.
		assertEquals(MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE, box.swipeBehavior);
		// An image with no description attribute keeps a null description.
		assertNull(box.states.get("two").children.get(0).contentDescriptionForAutomation);
	}

	@Test
	public void anEmptyManifestJsonFailsTheReadAtOnce() throws Exception {
		final ManifestJsonReader reader = new ManifestJsonReader();
		// The parser and its JsonFactory are assigned directly rather than injected.
		reader._manifestJsonParser = new ManifestJsonParser();
		reader._manifestJsonParser._jsonFactory = new JsonFactory();
		// The read runs on a daemon thread with a 10 s limit, so a read that blocks on empty input
		// ends the test with a TimeoutException instead of hanging the run.
		FutureTask<Object> read = new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return reader.readManifestJson(stream(""));
			}
		});
		Thread thread = new Thread(read);
		thread.setDaemon(true);
		thread.start();
		try {
			read.get(10, TimeUnit.SECONDS);
			fail("an empty manifest.json was read");
		} catch (ExecutionException e) {
			// The reader's exception comes wrapped in ExecutionException; its cause must be an
			// ArticleReaderException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ArticleReaderException);
		}
	}
}
