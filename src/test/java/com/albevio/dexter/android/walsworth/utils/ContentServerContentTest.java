/*
 * Serves the example content from a fresh content server for each test and reads it in the order
 * the app would: the publication, its home view, both pages of that view's elements, then one
 * article. Each document is fetched over HTTP with its own Accept media type and read by
 * EntityDeliveryServiceParser.
 */
package com.albevio.dexter.android.walsworth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import contentserver.ContentServer;

/**
 * The example publication, as the content server serves it, read by the app's own parser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentServerContentTest {

	private ContentServer _server;
	private EntityDeliveryServiceParser _parser;

	@Before
	public void setUp() throws Exception {
		// The path is relative to the working directory, and requests are built from getBaseUrl
		// rather than from this port number, so they follow whatever address the server reports.
		_server = ContentServer.start(0, new File("stubs/contentserver/content"));
		_parser = new EntityDeliveryServiceParser();
		// The JSON factory is set directly on the parser's field before any parse call.
		_parser._jsonFactory = new JsonFactory();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	private InputStream get(String href, String accept) throws Exception {
		// Every href is requested under the /edge prefix. The href also serves as the assertion
		// message, so a non-200 response names the failing path.
		HttpURLConnection c = (HttpURLConnection) new URL(_server.getBaseUrl() + "/edge" + href).openConnection();
		c.setRequestProperty("Accept", accept);
		assertEquals(href, 200, c.getResponseCode());
		return c.getInputStream();
	}

	@Test
	public void servedPublicationViewAndPagesParseIntoLinkedDescriptors() throws Exception {
		PublicationDescriptor publication = _parser.parsePublication(get("/publication/example?deviceSegment=phone_android",
				"application/vnd.adobe.publication+json; version=1"));
		assertEquals("example", publication.name);
		assertNotNull(publication.links.get("getEntity"));

		CollectionDescriptor top = _parser.parseCollection(get("/publication/example/view/home?embed=all",
				"application/vnd.adobe.view+json; version=2"));
		assertEquals("home", top.name);
		assertEquals("grid", top.layout.name);
		assertFalse(top.layout.cardTemplates.isEmpty());
		// With embed=all in the query, the parsed view already holds its layout, with card
		// templates, and four elements, without a separate request.
		assertEquals(4, top.elements.elements.size());

		// The elements link is followed exactly as the server returned it, so paging rests on the
		// server's own hrefs rather than on built URLs.
		ElementsDescriptor page = _parser.parseElements(get(top.links.get("elements").href,
				"application/vnd.adobe.viewelements+json; version=2"));
		assertTrue(page.links.containsKey("next"));
		ElementsDescriptor last = _parser.parseElements(get(page.links.get("next").href,
				"application/vnd.adobe.viewelements+json; version=2"));
		assertFalse(last.links.containsKey("next"));
		// These checks pin the listing to exactly two pages: the first has a next link and the
		// second has none. Their element counts must add up to totalNumberOfItems.
		assertEquals((int) page.totalNumberOfItems, page.elements.size() + last.elements.size());

		ArticleDescriptor pdf = _parser.parseArticle(get("/publication/example/article/pdf-article",
				"application/vnd.adobe.article+json; version=2"));
		assertFalse(pdf.isFitToScreen);
		// The article's articleFolio link points at manifest.xml under the article's contents
		// path.
		assertEquals("/publication/example/article/pdf-article/contents/manifest.xml", pdf.links.get("articleFolio").href);
	}
}
