/*
 * Drives the example PDF article through the running app, opening it at its start. It finds the
 * article's scroller and page tiles by their window positions, then sends drags and taps through
 * the fixed-layout helper. Each test calls open first, which sets the shared _activity and
 * _article fields that the tile lookups and taps read. A tile counts as rendered when drawing it
 * gives more than one colour. Link taps turn PDF point coordinates into window pixels using the
 * tile's width over the page's point width.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.albevio.dexter.android.walsworth.InAppBrowserActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.content.FixedLayoutArticle;
import com.albevio.dexter.android.walsworth.content.PdfAssetView;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The example PDF article, opened from the start by navto://collection/home/article/pdf-article.
 * Its page 1 (384 x 512 points) has two link annotations: https://www.example.com/ at (30, 146)-(230, 182)
 * and a go-to of the article's page 2 at (30, 226)-(230, 262), top-left origin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfArticleJobsTest extends ExampleServerTest {

	/**
	 * Page 1's size in PDF points. Only its ratio to the shown tile's width matters: it scales
	 * points to pixels and gives page 1's pixel height.
	 */
	private static final float PAGE_WIDTH = 384;
	private static final float PAGE_HEIGHT = 512;

	/**
	 * Set by open() and read by every other helper, so each test must call open() before anything
	 * else.
	 */
	private Activity _activity;
	private ScrollView2D _article;

	@Test
	public void pagesShowDrawnAtTheScreensWidth() throws Exception {
		open();
		PdfAssetView top = shownTileAt(_article, 0);
		int width = _activity.getWindow().getDecorView().getWidth();
		// One pixel of rounding is allowed between the tile's width and the window's width.
		assertTrue(top.getWidth() + " of " + width, Math.abs(top.getWidth() - width) <= 1);
		assertTrue("the page's tile is drawn", drawn(top));
	}

	@Test
	public void aDragUpScrollsToLowerWindowsAndDrawsThem() throws Exception {
		open();
		final PdfAssetView first = shownTileAt(_article, 0);
		final int height = _article.getHeight();
		// Drags up by three quarters of the scroller's height. The check below asks only for more
		// than half of it.
		FixedLayoutArticle.of(_activity, _article).swipe(_article, 0, -height * 3 / 4);
		assertTrue("scrolled: " + _article.getScrollY(), _article.getScrollY() > height / 2);
		assertTrue(AppHost.viewTree(_activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The tile under the viewport's last visible row (scrollY + height - 1) must
				// differ from the first tile and be drawn. This shows a lower window was both
				// reached and rendered.
				PdfAssetView lower = shownTileAt(_article, _article.getScrollY() + height - 1);
				return lower != null && lower != first && drawn(lower);
			}
		}, 30000));
	}

	@Test
	public void anExternalLinkOpensInTheInAppBrowser() throws Exception {
		open();
		// Point (130, 164) is the centre of the external link's box, 30..230 across and 146..182
		// down.
		tapOnPage1(130, 164);
		Intent started = shadowOf(_activity).getNextStartedActivity();
		assertNotNull("nothing started", started);
		assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://www.example.com/", started.getStringExtra("url"));
	}

	@Test
	public void anInternalLinkGoesToItsPage() throws Exception {
		open();
		final PdfAssetView first = shownTileAt(_article, 0);
		// Point (130, 244) is the centre of the go-to link's box, 30..230 across and 226..262
		// down.
		tapOnPage1(130, 244);
		assertTrue(AppHost.viewTree(_activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Samples the tile at the middle of the viewport. Requiring scrollY > 0 rules out
				// the starting position.
				PdfAssetView shown = shownTileAt(_article, _article.getScrollY() + _article.getHeight() / 2);
				return _article.getScrollY() > 0 && shown != null && shown != first && drawn(shown);
			}
		}, 30000));
		// Page 2's top, or as near as the end of the article lets it come.
		int page2Top = Math.round(PAGE_HEIGHT * first.getWidth() / PAGE_WIDTH);
		// The min treats page 2 as being as tall as page 1, with the article ending at page 2's
		// bottom. Example: a 768-pixel tile gives page2Top = round(512 * 768 / 384) = 1024. A
		// 1200-pixel scroller can reach at most 2 * 1024 - 1200 = 848, so 848 is expected.
		int expected = Math.min(page2Top, 2 * page2Top - _article.getHeight());
		assertTrue(_article.getScrollY() + " for " + expected, Math.abs(_article.getScrollY() - expected) <= 1);
	}

	/** Opens the article from the start and waits for its first page to show. */
	private void open() throws Exception {
		_activity = AppHost.start(CollectionActivity.class, AppHost.intentFor("navto://collection/home/article/pdf-article"), 100).get();
		assertTrue(AppHost.viewTree(_activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Cleared on each poll, so only a scroller drawn now satisfies the wait. When
				// several match, the last one in tree order is kept.
				_article = null;
				for (ScrollView2D view : all(_activity.getWindow().getDecorView(), ScrollView2D.class)) {
					// Hidden scrollers are skipped. The tile must cover the scroller's current top
					// edge.
					PdfAssetView tile = view.isShown() ? shownTileAt(view, view.getScrollY()) : null;
					if (tile != null && drawn(tile)) {
						_article = view;
					}
				}
				return _article != null;
			}
		}, 30000));
	}

	/** A finger tap on page 1 (shown from the top) at (x, y) points, top-left origin. */
	private void tapOnPage1(float x, float y) throws Exception {
		PdfAssetView top = shownTileAt(_article, 0);
		// Pixels per point. For example, a 768-pixel tile gives 2, so point (130, 164) lands 260
		// and 328 pixels from the tile's window corner.
		float scale = top.getWidth() / PAGE_WIDTH;
		int[] at = new int[2];
		top.getLocationInWindow(at);
		FixedLayoutArticle.of(_activity, _article).tapAt(at[0] + x * scale, at[1] + y * scale);
	}

	/** The shown PDF tile whose box holds the content offset y. */
	private static PdfAssetView shownTileAt(ScrollView2D article, int y) {
		for (PdfAssetView tile : all(article, PdfAssetView.class)) {
			int[] in = new int[2], of = new int[2];
			tile.getLocationInWindow(in);
			article.getLocationInWindow(of);
			// The tile's top in the scroller's content coordinates: its window offset below the
			// scroller plus the scroller's current scroll.
			int top = in[1] - of[1] + article.getScrollY();
			// The range is half-open, so a y on a boundary belongs to the lower tile. Zero-height
			// tiles never match.
			if (tile.isShown() && tile.getHeight() > 0 && top <= y && y < top + tile.getHeight()) {
				return tile;
			}
		}
		return null;
	}

	/** Whether the view draws something other than one flat colour. */
	private static boolean drawn(View view) {
		// Zero-sized views return false before blank() is called, since blank() builds a bitmap of
		// the view's size.
		return view.getWidth() > 0 && view.getHeight() > 0 && !FixedLayoutArticle.blank(view);
	}
}
