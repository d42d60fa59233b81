package com.albevio.dexter.android.walsworth.content;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static com.albevio.dexter.android.walsworth.start.AppHost.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.start.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * The example fixed-layout article (a raster page and a PDF page, overlays on page 1), opened
 * from the start by navto://collection/home/article/fixed-layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutJobsTest {

	private static ContentServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)),
				new File(ContentServer.DEFAULT_CONTENT_DIR));
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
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
		CrossfadeView page1 = first(_article, CrossfadeView.class);
		int pageHeight = page1.getHeight();

		// a third of a page up: the article snaps to page 2, a PDF page drawn by the PDF renderer
		_open.swipe(_article, 0, -pageHeight / 3);
		assertTrue(AppHost.viewTree(_open.activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (CrossfadeView page : all(_article, CrossfadeView.class)) {
					// page 2, a PDF page, is shown by its rendered asset view
					for (AssetView tile : all(page, AssetView.class)) {
						if (page.getTop() > 0 && tile.isShown() && Math.abs(page.getTop() - _article.getScrollY()) <= 1
								&& tile.toString().endsWith(".pdf") && !FixedLayoutArticle.blank(tile)) {
							return true;
						}
					}
				}
				return false;
			}
		}, 20000));
	}
}
