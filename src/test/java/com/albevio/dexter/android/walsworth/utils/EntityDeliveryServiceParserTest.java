/*
 * Feeds hand-written JSON for a publication, a view, an elements page and a broken article to
 * EntityDeliveryServiceParser. It checks the descriptors it builds: plain fields, links with their
 * extra data, embedded and linked layouts, element typing and the parse exception. A last test
 * drives the edge-auth expiry conversion directly with fixed times.
 */
package com.albevio.dexter.android.walsworth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityDeliveryServiceParserTest {

	/**
	 * setUp builds a new parser with a fresh JsonFactory before each test, so no parser state
	 * carries from one test to the next.
	 */
	private EntityDeliveryServiceParser _parser;

	@Before
	public void setUp() {
		_parser = new EntityDeliveryServiceParser();
		_parser._jsonFactory = new JsonFactory();
	}

	/**
	 * Single quotes become double quotes, so JSON can sit in Java literals without escapes; as a
	 * result, no value in these documents can hold an apostrophe. The bytes are UTF-8.
	 */
	private static InputStream json(String text) {
		return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void parsesPublicationWithItsLinksAndTheirExtraData() throws Exception {
		PublicationDescriptor desc = _parser.parsePublication(json("{'entityType':'publication',"
				+ "'entityId':'urn:pub1','entityName':'pub1','version':'1','title':'My Pub',"
				+ "'published':'2026-01-02T03:04:05Z','searchEnabled':true,'productIds':['p1'],"
				+ "'_links':{'self':{'href':'/publication/pub1'},"
				+ "'getEntity':{'href':'/publication/pub1/{entityType}/{entityName}'},"
				+ "'topLevelContentBrowsePage':{'href':'/publication/pub1/view/top',"
				+ "'entityId':'urn:pub1:view:top','entityName':'top'}}}"));

		assertEquals("/publication/pub1", desc.selfHref);
		assertEquals("urn:pub1", desc.entityId);
		assertEquals("pub1", desc.name);
		assertEquals("My Pub", desc.title);
		// The ISO timestamp with a Z suffix must come back as UTC epoch milliseconds, here
		// 1767323045000.
		assertEquals(1767323045000L, desc.published.getTime());
		assertTrue(desc.searchEnabled);
		assertEquals("p1", desc.productIds.get(0));
		// A full entity document leaves isShell false.
		assertFalse(desc.isShell);
		assertEquals("/publication/pub1/{entityType}/{entityName}", desc.links.get("getEntity").href);
		// Keys in a link beyond href, such as entityName and entityId, end up in that link's
		// otherData map.
		assertEquals("top", desc.links.get("topLevelContentBrowsePage").otherData.get("entityName"));
		assertEquals("urn:pub1:view:top", desc.links.get("topLevelContentBrowsePage").otherData.get("entityId"));
	}

	@Test
	public void parsesCollectionWithEmbeddedLayoutAndLinkedOne() throws Exception {
		CollectionDescriptor desc = _parser.parseCollection(json("{'entityType':'view',"
				+ "'entityId':'urn:pub1:view:top','entityName':'top','version':'2','openTo':'browsePage',"
				+ "'_links':{'self':{'href':'/publication/pub1/view/top;version=2'},"
				+ "'elements':{'href':'/publication/pub1/view/top/elements'},"
				+ "'layout':{'href':'/publication/pub1/layout/grid;version=1','entityId':'urn:pub1:layout:grid','entityName':'grid'},"
				+ "'background':{'href':'/bg.png','width':1024,'height':'768','downSamples':[{'size':512,'href':'/bg-512.png'}]}},"
				+ "'_embedded':{'layout':{'entityName':'grid','cellsPerLine':3,'backgroundColor':'#102030',"
				+ "'islands':[{'top':0,'left':1,'cardType':'t1'}],"
				+ "'_links':{'self':{'href':'/publication/pub1/layout/grid;version=1'},"
				+ "'cardTemplates':[{'href':'/publication/pub1/cardTemplate/t1;version=1','entityName':'t1'}]}}}}"));

		assertEquals("/publication/pub1/view/top;version=2", desc.selfHref);
		assertEquals("browsePage", desc.openTo);
		assertEquals("/publication/pub1/view/top/elements", desc.links.get("elements").href);
		// The width was sent as the number 1024 but comes back from otherData as the string
		// "1024".
		assertEquals("1024", desc.links.get("background").otherData.get("width"));
		// downSamples entries are keyed by their size, so 512 maps to the href given with it.
		assertEquals("/bg-512.png", desc.links.get("background").downSamplesDescriptor.downSamples.get(512));

		// A link on its own yields a shell descriptor that carries only the href, entity id and
		// name taken from the link.
		LayoutDescriptor linked = _parser.linkToLayoutDescriptor(desc.links.get("layout"));
		assertTrue(linked.isShell);
		assertEquals("/publication/pub1/layout/grid;version=1", linked.selfHref);
		assertEquals("urn:pub1:layout:grid", linked.entityId);
		assertEquals("grid", linked.name);

		LayoutDescriptor embedded = desc.layout;
		assertEquals(3, (int) embedded.cellsPerLine);
		// The six-digit color "#102030" gains a full alpha byte, giving 0xff102030 as an int.
		assertEquals(0xff102030, (int) embedded.backgroundColor);
		assertEquals("t1", embedded.islands.get(0).cardType);
		@SuppressWarnings("unchecked")
		List<CardTemplateDescriptor> templates = (List<CardTemplateDescriptor>) embedded.links.get("cardTemplates").otherData.get("cardTemplates");
		assertEquals("t1", templates.get(0).name);
		assertEquals("/publication/pub1/cardTemplate/t1;version=1", templates.get(0).selfHref);
		assertTrue(templates.get(0).isShell);
	}

	@Test
	public void parsesElementsPageIntoTypedDescriptorsWithItsNextLink() throws Exception {
		ElementsDescriptor desc = _parser.parseElements(json("{'elements':["
				// the type comes last
				+ "{'entityName':'a1','title':'A1','sortValue':'0001',"
				+ "'_links':{'self':{'href':'/publication/pub1/article/a1;version=1'},"
				+ "'cardTemplate':{'href':'/publication/pub1/cardTemplate/t1','entityName':'t1'}},'entityType':'article'},"
				// the type from the entity id
				+ "{'entityId':'urn:pub1:view:nested','entityName':'nested',"
				+ "'_links':{'self':{'href':'/publication/pub1/view/nested'}}},"
				+ "{'entityType':'somethingElse','_links':{'self':{'href':'/x'}}}],"
				+ "'_links':{'next':{'href':'/publication/pub1/view/top/elements?page=2'}}}"));

		// Three entries go in and two come out: the entry typed somethingElse is dropped.
		assertEquals(2, desc.elements.size());
		// The first entry states entityType only after its other fields, yet it still parses as an
		// article with its title, sortValue and links.
		ArticleDescriptor article = (ArticleDescriptor) desc.elements.get(0);
		assertEquals("A1", article.title);
		assertEquals("0001", article.sortValue);
		assertEquals("/publication/pub1/article/a1;version=1", article.selfHref);
		assertEquals("t1", article.links.get("cardTemplate").otherData.get("entityName"));
		// The second entry has no entityType; the view part of its entity id makes it a
		// collection.
		CollectionDescriptor nested = (CollectionDescriptor) desc.elements.get(1);
		assertEquals("nested", nested.name);
		assertEquals("/publication/pub1/view/top/elements?page=2", desc.links.get("next").href);
	}

	@Test
	public void brokenJsonThrowsTheParserException() {
		try {
			// The truncated object must raise EntityDeliveryServiceParserException. fail() covers
			// the case where nothing is thrown, and any other exception type errors the test.
			_parser.parseArticle(json("{'entityName':'a1',"));
			fail();
		} catch (EntityDeliveryServiceParserException e) {
			// expected
		}
	}

	@Test
	public void edgeAuthExpiryBecomesLocalTimestampAndServerRelativeDuration() {
		ArticleDescriptor desc = new ArticleDescriptor();
		desc.edgeAuthTokenExpiration = 5000L;
		// The second argument is the request time and the third the server date, both in
		// milliseconds. With an expiry of 5000, the expected timestamp 10,000 equals 10,000,000 /
		// 1000, and the duration 3,000 equals 5000 − 2,000,000 / 1000.
		_parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, 10_000_000L, 2_000_000L);
		assertEquals(10_000L, (long) desc.edgeAuthTokenTimestamp);
		assertEquals(3_000L, (long) desc.edgeAuthTokenDuration);

		// without a server date the request time stands in
		_parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, 1_000_000L, -1L);
		// A server date of -1 means there is none. The request time then gives 1,000,000 / 1000 =
		// 1,000, and 5000 − 1000 = 4000.
		assertEquals(4_000L, (long) desc.edgeAuthTokenDuration);

		ArticleDescriptor noToken = new ArticleDescriptor();
		_parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(noToken, 10_000_000L, 2_000_000L);
		// A descriptor with no expiry set keeps a null timestamp after the conversion.
		assertNull(noToken.edgeAuthTokenTimestamp);
	}
}
