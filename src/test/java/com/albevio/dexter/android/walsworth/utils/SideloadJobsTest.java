/*
 * Checks side-loading end to end, plus the article-list parser on its own. The first test starts
 * CollectionActivity with a "phonegapServer" extra that points at the example server from
 * ExampleServerTest, and polls until two WebViews exist and the second has loaded a URL. It then
 * checks the article views, their order in the view-tree dump, that the browse view is absent, and
 * the URL each WebView loaded. The second test feeds a JSON string straight to ArticlesJsonParser.
 * Both tests find views with collect, which walks the hierarchy depth-first.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.view.ArticleView;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Side-loading: started with the phonegapServer extra, the app reads /articles.json from that
 * server and shows those articles, each loading its index.html from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadJobsTest extends ExampleServerTest {

	@Test
	public void showsTheServersArticlesLoadedFromIt() throws Exception {
		String server = "127.0.0.1:" + _server.getPort();
		Intent intent = AppHost.intentFor(null).putExtra("phonegapServer", server);
		final Activity activity = AppHost.start(CollectionActivity.class, intent, 100).get();
		final List<WebView> webViews = new ArrayList<WebView>();
		// The view-tree dump is the failure message, so a timeout shows what was on screen.
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The callable runs again on each poll, so the list is emptied first; otherwise
				// views found on earlier polls would pile up and the size check would be wrong.
				webViews.clear();
				collect(activity.getWindow().getDecorView(), WebView.class, webViews);
				// The second WebView comes last in depth-first order, so the condition waits for
				// its load and not just for the views to exist.
				return webViews.size() == 2 && shadowOf(webViews.get(1)).getLastLoadedUrl() != null;
			}
		}, 30000));
		// One snapshot serves both as the message for every assertion and as the text searched for
		// the titles and the browse view id.
		String tree = AppHost.viewTree(activity);
		// the free HTML articles of the list, in its order, and nothing of the publication's browse page
		List<ArticleView> articles = new ArrayList<ArticleView>();
		collect(activity.getWindow().getDecorView(), ArticleView.class, articles);
		assertEquals(tree, 2, articles.size());
		assertTrue(tree, tree.indexOf("\"An HTML article\"") < tree.indexOf("\"An article in the nested collection\""));
		assertFalse(tree, tree.contains("#browse_view"));
		String base = "http://" + server + "/edge/publication/example/article/";
		// WebViews are indexed in depth-first order, so index 0 must be the first listed article
		// and index 1 the nested one.
		assertEquals(base + "html-article/contents/index.html", shadowOf(webViews.get(0)).getLastLoadedUrl());
		assertEquals(base + "inside-nested/contents/index.html", shadowOf(webViews.get(1)).getLastLoadedUrl());
	}

	@Test
	public void aListWithNestedFieldsAndIsoDatesKeepsEveryArticle() throws Exception {
		ArticlesJsonParser parser = new ArticlesJsonParser();
		// The test supplies the JsonFactory itself before calling parse.
		parser._jsonFactory = new JsonFactory();
		String json = "[{\"id\":\"a\",\"_links\":{\"id\":\"x\"},\"metadata\":{\"title\":\"A\","
				+ "\"modified\":\"2016-01-01T00:00:00Z\",\"published\":\"2016-01-01T00:00:00Z\"}},{\"id\":\"b\"}]";
		List<ArticleDescriptor> articles = parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, articles.size());
		assertEquals("a", articles.get(0).entityId);
		assertEquals("A", articles.get(0).title);
		// The second entry has only an id, yet it is still kept as its own descriptor.
		assertEquals("b", articles.get(1).entityId);
	}

	@SuppressWarnings("unchecked")
	private static <T> void collect(View view, Class<T> type, List<T> into) {
		if (type.isInstance(view)) {
			into.add((T) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
	}
}
