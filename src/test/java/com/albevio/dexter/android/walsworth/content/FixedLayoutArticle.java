package com.albevio.dexter.android.walsworth.content;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static com.albevio.dexter.android.walsworth.start.AppHost.first;
import static com.albevio.dexter.android.walsworth.start.AppHost.frames;
import static com.albevio.dexter.android.walsworth.start.AppHost.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.start.AppHost;

import java.util.concurrent.Callable;

/**
 * The example fixed-layout article (a raster page and a PDF page, overlays on page 1), opened from
 * the start by navto://collection/home/article/fixed-layout, and a finger on it.
 */
public final class FixedLayoutArticle {

	public final Activity activity;
	/** The article's page scroller: the ScrollView2D that holds the web overlay. */
	public final ScrollView2D article;

	private FixedLayoutArticle(Activity activity, ScrollView2D article) {
		this.activity = activity;
		this.article = article;
	}

	/** Opens the article; its web overlay's page finishing is the host's (WebView's) part. */
	public static FixedLayoutArticle open() throws Exception {
		final Activity activity = AppHost.start(CollectionActivity.class,
				AppHost.intentFor("navto://collection/home/article/fixed-layout"), 100).get();
		final ScrollView2D[] article = new ScrollView2D[1];
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				article[0] = articleScrollView(activity);
				WebView web = article[0] == null ? null : first(article[0], WebView.class);
				return web != null && shadowOf(web).getLastLoadedUrl() != null;
			}
		}, 30000));
		WebView web = first(article[0], WebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return first(article[0], CrossfadeView.class).getVisibility() == View.VISIBLE;
			}
		}, 10000));
		return new FixedLayoutArticle(activity, article[0]);
	}

	private static ScrollView2D articleScrollView(Activity activity) {
		for (ScrollView2D view : all(activity.getWindow().getDecorView(), ScrollView2D.class)) {
			if (view.isShown() && first(view, WebView.class) != null) {
				return view;
			}
		}
		return null;
	}

	/** A finger drawn across the middle of the view by (dx, dy) in five steps, then frames drawn for 1.5 s. */
	public void swipe(View view, int dx, int dy) throws Exception {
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
		frames(activity, 1500);
	}

	/** A finger put down on the middle of the view and lifted 50 ms later, then frames drawn for 1 s. */
	public void tap(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tapAt(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** Another article's page scroller in that activity, for the same finger moves. */
	public static FixedLayoutArticle of(Activity activity, ScrollView2D article) {
		return new FixedLayoutArticle(activity, article);
	}

	/** A finger put down at (x, y) of the window and lifted 50 ms later, then frames drawn for 1 s. */
	public void tapAt(float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		dispatch(down, down, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
		frames(activity, 1000);
	}

	/** Two taps on the middle of the view, 100 ms apart (within the double-tap timeout), then frames drawn for 1 s. */
	public void doubleTap(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			dispatch(down, down, MotionEvent.ACTION_DOWN, x, y);
			idle(20);
			dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
			idle(100);
		}
		frames(activity, 1000);
	}

	/**
	 * Two fingers put down on the middle of the view, span pixels apart across, drawn apart (or
	 * together) to toSpan in five steps and lifted one after the other; then frames drawn for 1 s.
	 */
	public void pinch(View view, float span, float toSpan) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		dispatch(down, down, MotionEvent.ACTION_DOWN, 1, x, span, y);
		idle(10);
		dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_DOWN | second, 2, x, span, y);
		for (int i = 1; i <= 5; i++) {
			idle(10);
			dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, x, span + (toSpan - span) * i / 5f, y);
		}
		dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | second, 2, x, toSpan, y);
		dispatch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, x, toSpan, y);
		frames(activity, 1000);
	}

	/** A touch event of one or two fingers, span apart across on either side of (x, y). */
	private void dispatch(long down, long time, int action, int fingers, float x, float span, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x - span / 2 : x + span / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private void dispatch(long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Whether the view draws in one colour only. */
	public static boolean blank(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[view.getWidth() * view.getHeight()];
		bitmap.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
		for (int pixel : pixels) {
			if (pixel != pixels[0]) {
				return false;
			}
		}
		return true;
	}
}
