package com.albevio.dexter.android.walsworth.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.start.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

	private Activity _activity;
	private ScrollView2D _article;

	/** Opens the article; its web overlay's page finishing is the host's (WebView's) part. */
	private void open() throws Exception {
		_activity = AppHost.start(CollectionActivity.class, AppHost.intentFor("navto://collection/home/article/fixed-layout"), 100).get();
		assertTrue(AppHost.viewTree(_activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				_article = articleScrollView();
				WebView web = _article == null ? null : first(_article, WebView.class);
				return web != null && shadowOf(web).getLastLoadedUrl() != null;
			}
		}, 30000));
		WebView web = first(_article, WebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return first(_article, CrossfadeView.class).getVisibility() == View.VISIBLE;
			}
		}, 10000));
	}

	@Test
	public void opensFromTheStartWithEachOverlayKind() throws Exception {
		open();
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
		open();
		CrossfadeView page1 = first(_article, CrossfadeView.class);
		int pageHeight = page1.getHeight();

		// a third of a page up: the article snaps to page 2, a PDF page drawn by the PDF renderer
		swipe(_article, 0, -pageHeight / 3);
		assertTrue(AppHost.viewTree(_activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (CrossfadeView page : all(_article, CrossfadeView.class)) {
					// page 2, a PDF page, is shown by its rendered asset view
					for (AssetView tile : all(page, AssetView.class)) {
						if (page.getTop() > 0 && tile.isShown() && Math.abs(page.getTop() - _article.getScrollY()) <= 1
								&& tile.toString().endsWith(".pdf") && !blank(pixels(tile))) {
							return true;
						}
					}
				}
				return false;
			}
		}, 20000));
	}

	private static boolean blank(int[] pixels) {
		for (int pixel : pixels) {
			if (pixel != pixels[0]) {
				return false;
			}
		}
		return true;
	}

	private static int[] pixels(View view) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		int[] out = new int[view.getWidth() * view.getHeight()];
		bitmap.getPixels(out, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
		return out;
	}

	// helpers -------------------------------------------------------------------------------------

	/** The fixed-layout article's page scroller: the ScrollView2D whose content holds a CrossfadeView with an overlay beside it. */
	private ScrollView2D articleScrollView() {
		for (ScrollView2D view : all(_activity.getWindow().getDecorView(), ScrollView2D.class)) {
			if (view.isShown() && first(view, WebView.class) != null) {
				return view;
			}
		}
		return null;
	}

	private void swipe(View view, int dx, int dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		dispatch(down, down, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			idle(10);
			dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5f, y + dy * i / 5f);
		}
		dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy);
		frames(1500);
	}

	/** The display's part: frames drawn while time passes, so running animations step (computeScroll). */
	private void frames(long millis) {
		View root = _activity.getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		for (long t = 0; t < millis; t += 16) {
			idle(16);
			root.draw(canvas);
		}
	}

	private void dispatch(long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		_activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static <T> T first(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	static <T> List<T> all(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(root, type, out);
		return out;
	}

	private static <T> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}
}
