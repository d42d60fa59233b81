package com.albevio.dexter.android.walsworth.content;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static com.albevio.dexter.android.walsworth.start.AppHost.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * The example fixed-layout article (a raster page and a PDF page, overlays on page 1), opened
 * from the start by navto://collection/home/article/fixed-layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	private FixedLayoutArticle _open;
	private ScrollView2D _article;

	@Test
	public void opensFromTheStartWithEachOverlayKind() throws Exception {
		_open = FixedLayoutArticle.open();
		_article = _open.article;
		assertTrue(first(_article, CrossfadeView.class).isShown());
		for (Class<?> kind : new Class<?>[] { com.albevio.dexter.android.walsworth.content.overlays.ImageOverlayView.class,
				com.albevio.dexter.android.walsworth.content.overlays.ButtonOverlayView.class,
				com.albevio.dexter.android.walsworth.content.overlays.MultiStateOverlayView.class, WebView.class,
				com.albevio.dexter.android.walsworth.content.overlays.VideoOverlayView.class,
				com.albevio.dexter.android.walsworth.content.overlays.AudioOverlayView.class,
				com.albevio.dexter.android.walsworth.content.overlays.ImageSequenceOverlayView.class }) {
			assertNotNull(kind.getName(), first(_article, kind));
		}
		// the scrollable frame and the image pan are scroll views of their own inside the page
		assertEquals(3, all(_article, ScrollView2D.class).size());
	}

	@Test
	public void pagesShowAndPageBySwipeWithSnapping() throws Exception {
		_open = FixedLayoutArticle.open();
		_article = _open.article;
		int pageHeight = first(_article, CrossfadeView.class).getHeight();

		// a third of a page up: the article snaps to page 2, a PDF page drawn by the PDF renderer
		_open.swipe(_article, 0, -pageHeight / 3);
		assertTrue(AppHost.viewTree(_open.activity), AppHost.idleUntil(pdfPageSnappedTo(false), 20000));
	}

	@Test
	public void horizontalArticlePagesBySwipeWithSnapping() throws Exception {
		// the example content, its fixed-layout article laid out horizontally
		File content = Files.createTempDirectory("horizontal").toFile();
		FileUtils.copyDirectory(new File(ContentServer.DEFAULT_CONTENT_DIR), content);
		File xml = new File(content, "example/article/fixed-layout/article.xml");
		FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, StandardCharsets.UTF_8)
				.replace("layout=\"vertical\"", "layout=\"horizontal\""), StandardCharsets.UTF_8);
		_server.stop();
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)), content);
		try {
			_open = FixedLayoutArticle.open();
			_article = _open.article;
			int pageWidth = first(_article, CrossfadeView.class).getWidth();

			// a third of a page to the left: the article snaps to page 2, beside page 1
			_open.swipe(_article, -pageWidth / 3, 0);
			assertTrue(AppHost.viewTree(_open.activity), AppHost.idleUntil(pdfPageSnappedTo(true), 20000));
		} finally {
			_server.stop();
			_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)),
					new File(ContentServer.DEFAULT_CONTENT_DIR));
			FileUtils.deleteQuietly(content);
		}
	}

	@Test
	public void pinchAndDoubleTapZoomThePage() throws Exception {
		_open = FixedLayoutArticle.open();
		_article = _open.article;
		final CrossfadeView page = first(_article, CrossfadeView.class);
		final int width = page.getWidth();

		// two fingers drawn apart on the page's middle: the page is drawn larger, its middle still
		// under the fingers (not snapped back to the page's top)
		_open.pinch(_article, 200, 400);
		assertTrue("pinched page width " + page.getWidth() + " of " + width, page.getWidth() > width * 3 / 2);
		assertTrue("pinched scroll " + _article.getScrollY(), _article.getScrollY() > 0);

		// a double tap goes back to the page's size, the next zooms in again on the tap
		_open.doubleTap(_article);
		assertEquals(width, page.getWidth());
		_open.doubleTap(_article);
		assertTrue("double-tapped page width " + page.getWidth() + " of " + width, page.getWidth() > width * 3 / 2);
		assertTrue("double-tapped scroll " + _article.getScrollY(), _article.getScrollY() > 0);
	}

	/** Page 2, a PDF page drawn by the PDF renderer, shown where the article came to rest. */
	private Callable<Boolean> pdfPageSnappedTo(final boolean horizontal) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (CrossfadeView page : all(_article, CrossfadeView.class)) {
					int at = horizontal ? page.getLeft() : page.getTop();
					int scrolled = horizontal ? _article.getScrollX() : _article.getScrollY();
					for (AssetView tile : all(page, AssetView.class)) {
						if (at > 0 && tile.isShown() && Math.abs(at - scrolled) <= 1 && tile.toString().endsWith(".pdf")
								&& !FixedLayoutArticle.blank(tile)) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}
}
