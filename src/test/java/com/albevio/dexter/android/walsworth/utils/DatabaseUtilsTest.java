/*
 * Stores three versions of one article through the app's own Dagger graph and database, then
 * clears OrmLite's object cache. It checks which version DatabaseUtils reads back as the latest,
 * and which versions it lists as the others.
 */
package com.albevio.dexter.android.walsworth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

	/**
	 * Every call describes the same article, a1, under one entity id. Only the version, the
	 * publish time in epoch milliseconds and the shell flag differ. The version also feeds
	 * selfHref, the title and the product id.
	 */
	private static ArticleDescriptor article(String version, long published, boolean isShell) {
		ArticleDescriptor descriptor = new ArticleDescriptor();
		descriptor.selfHref = "/publication/pub1/article/a1;version=" + version;
		descriptor.entityId = "urn:pub1:article:a1";
		descriptor.name = "a1";
		descriptor.version = version;
		descriptor.published = new Date(published);
		descriptor.isShell = isShell;
		descriptor.title = "Title " + version;
		descriptor.productIds = Arrays.asList("com.example.issue" + version);
		return descriptor;
	}

	@Test
	public void entitiesFromTheFactoryArePersistedAndReadBackFromTheAppDatabase() throws Exception {
		// The cast requires Robolectric's application to be MainApplication. Its graph supplies
		// the open helper, the factory and DatabaseUtils, and the writable-database check confirms
		// the database opens before anything is stored.
		ObjectGraph graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
		assertTrue(graph.get(ApplicationOpenHelper.class).getWritableDatabase().isOpen());
		EntityFactory factory = graph.get(EntityFactory.class);
		DatabaseUtils databaseUtils = graph.get(DatabaseUtils.class);

		Article first = factory.getOrCreateArticle(article("1", 1000, false));
		Article second = factory.getOrCreateArticle(article("2", 2000, false));
		Article shell = factory.getOrCreateArticle(article("3", 3000, true));
		first.persist();
		second.persist();
		shell.persist();
		// Forget the instances, so the reads below build new ones from the rows.
		Article.getDao().clearObjectCache();

		// Version 3 is published last but is a shell; the one-argument lookup is expected to
		// return version 2.
		Article latest = databaseUtils.getLatestArticleByName("a1");
		// Different instances with equal ids prove the row was read back into a new object, which
		// holds only because the object cache was cleared above.
		assertNotSame(second, latest);
		assertEquals(second.getId(), latest.getId());
		assertEquals("Title 2", latest.getTitle());
		assertEquals(Arrays.asList("com.example.issue2"), latest.getProductIds());
		// Passing false makes the lookup return the shell, version 3, instead.
		assertEquals(shell.getId(), databaseUtils.getLatestArticleByName("a1", false).getId());

		// With version 2 as the latest, the other versions are 1 and 3. So exactly two results are
		// expected, none sharing the latest's id.
		List<DynamicContent> others = databaseUtils.getOtherVersionDynamicContent(latest);
		assertEquals(2, others.size());
		for (DynamicContent other : others) {
			assertNotNull(other.getId());
			assertTrue(!other.getId().equals(latest.getId()));
		}
	}
}
