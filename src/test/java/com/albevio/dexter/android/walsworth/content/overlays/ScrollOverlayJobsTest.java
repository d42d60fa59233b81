package com.albevio.dexter.android.walsworth.content.overlays;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static com.albevio.dexter.android.walsworth.start.AppHost.first;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.content.FixedLayoutArticle;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import contentserver.ContentServer;

/**
 * The example fixed-layout article's web overlay, scrollable frame (180x360 content in a 180x90
 * frame) and image pan (a 192x128 image in 180x90), opened from the start; the frame and the pan
 * are scroll views of their own inside the page, and a finger on them moves them, not the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollOverlayJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void webOverlayLoadsTheArticlesPageAndShows() throws Exception {
		FixedLayoutArticle open = FixedLayoutArticle.open();
		WebView web = first(open.article, WebView.class);
		// auto-started: the page comes from the downloaded article's files, as the server sent it
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:") && url.endsWith("/web/overlay.html"));
		assertArrayEquals(Files.readAllBytes(new File(ContentServer.DEFAULT_CONTENT_DIR, "example/article/fixed-layout/web/overlay.html").toPath()),
				Files.readAllBytes(new File(URI.create(url)).toPath()));
		// shown once loaded, measured to its bounds at the page's scale (a WebView gets no frame under the host)
		assertTrue(web.isShown());
		assertEquals(Math.round(180 * open.article.getScale()), web.getMeasuredWidth());
	}

	@Test
	public void dragUpInTheScrollableFrameScrollsItNotThePage() throws Exception {
		FixedLayoutArticle open = FixedLayoutArticle.open();
		ScrollView2D frame = inner(open.article, true);
		assertEquals(0, frame.getScrollY());
		int pageY = open.article.getScrollY();

		open.swipe(frame, 0, -60);

		assertTrue("frame scrollY " + frame.getScrollY(), frame.getScrollY() > 0);
		assertTrue(frame.getScrollY() <= frame.getContentView().getHeight() - frame.getHeight());
		assertEquals(pageY, open.article.getScrollY());
	}

	@Test
	public void imagePanStartsAtItsInitialViewportAndPansOnceTapped() throws Exception {
		FixedLayoutArticle open = FixedLayoutArticle.open();
		ScrollView2D pan = inner(open.article, false);
		// initial scale: the 135x68 viewport fitted to 180x90, kept to at most native size (1), at the page's scale
		float scale = open.article.getScale();
		assertEquals(scale, pan.getScale(), 0.0001f);
		assertEquals(Math.round(192 * scale), pan.getContentView().getWidth());
		assertEquals(0, pan.getScrollX());
		assertEquals(0, pan.getScrollY());
		// hidden and locked until a single tap enables it
		assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());
		open.tap(pan);
		assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
		int pageY = open.article.getScrollY();

		open.swipe(pan, -20, -60);

		assertTrue("pan scroll " + pan.getScrollX() + "," + pan.getScrollY(), pan.getScrollX() > 0 && pan.getScrollY() > 0);
		assertEquals(pageY, open.article.getScrollY());
	}

	/** The scrollable frame (holds an image overlay) or the image pan (holds a bare asset view). */
	private static ScrollView2D inner(ScrollView2D article, boolean frame) {
		for (ScrollView2D view : all(article, ScrollView2D.class)) {
			if (view != article && (first(view, ImageOverlayView.class) != null) == frame) {
				return view;
			}
		}
		throw new AssertionError("no " + (frame ? "scrollable frame" : "image pan") + " in the page");
	}
}
