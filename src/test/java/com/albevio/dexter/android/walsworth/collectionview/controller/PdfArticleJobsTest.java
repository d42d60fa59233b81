package com.albevio.dexter.android.walsworth.collectionview.controller;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.content.PdfAssetView;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.start.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/** The example PDF article, opened from the start by navto://collection/home/article/pdf-article. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfArticleJobsTest {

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

	@Test
	public void pagesShowDrawnAtTheScreensWidth() throws Exception {
		_activity = AppHost.start(CollectionActivity.class, AppHost.intentFor("navto://collection/home/article/pdf-article"), 100).get();
		assertTrue(AppHost.viewTree(_activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				_article = null;
				for (ScrollView2D view : all(_activity.getWindow().getDecorView(), ScrollView2D.class)) {
					if (view.isShown() && shownTileAt(view, view.getScrollY()) != null) {
						_article = view;
					}
				}
				return _article != null;
			}
		}, 30000));
		PdfAssetView top = shownTileAt(_article, 0);
		int width = _activity.getWindow().getDecorView().getWidth();
		assertTrue(top.getWidth() + " of " + width, Math.abs(top.getWidth() - width) <= 1);
		assertTrue("the page's tile is drawn", drawn(top));
	}

	/** The shown PDF tile whose box holds the content offset y. */
	private static PdfAssetView shownTileAt(ScrollView2D article, int y) {
		for (PdfAssetView tile : all(article, PdfAssetView.class)) {
			int[] in = new int[2], of = new int[2];
			tile.getLocationInWindow(in);
			article.getLocationInWindow(of);
			int top = in[1] - of[1] + article.getScrollY();
			if (tile.isShown() && tile.getHeight() > 0 && top <= y && y < top + tile.getHeight()) {
				return tile;
			}
		}
		return null;
	}

	/** Whether the view draws something other than one flat colour. */
	private static boolean drawn(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int first = bitmap.getPixel(0, 0);
		for (int y = 0; y < bitmap.getHeight(); y += 3) {
			for (int x = 0; x < bitmap.getWidth(); x += 3) {
				if (bitmap.getPixel(x, y) != first) {
					return true;
				}
			}
		}
		return false;
	}
}
