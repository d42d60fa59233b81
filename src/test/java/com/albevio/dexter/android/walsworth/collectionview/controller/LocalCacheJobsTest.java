/*
 * Starts the collection activity with no navigation target and waits until the home page shows the
 * PDF article's card. It then asks the home collection's chunk list to load the element
 * pdf-article through the local cache. It checks that this adds exactly one chunk to the in-memory
 * list, and that the database holds one collection element under the new chunk's id, naming that
 * article. The after-hook ends the hosted process between tests.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A collection opened at an element from the local cache, as navigation does for one without a find-element link. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheJobsTest extends ExampleServerTest {

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void aStoredArticleJoinsALoadedCollectionAsAChunkThatIsStoredWithIt() throws Throwable {
		AppHost.waitForCard(AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get(), "A PDF article");
		Collection home = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class)
				.getLatestCollectionByName("home");
		int chunksBefore = home.getChunks().getChunks().size();
		// A positive starting count means the later plus-one check measures an added chunk, not
		// the first one loaded.
		assertTrue(chunksBefore > 0);

		ISignalingPagedChunk chunk = home.getChunks().loadAt(new LoadAtTarget(LoadAt.Type.LOAD_VIA_LOCAL_CACHE,
				new LoadAt.ArticleTarget("pdf-article", null)));

		assertEquals(chunksBefore + 1, home.getChunks().getChunks().size());
		// Queries storage by chunkId, so the check covers what was stored, not only the in-memory
		// chunk list.
		List<CollectionElement> stored = CollectionElement.getDao().queryForEq("chunkId", chunk.getId());
		assertEquals(1, stored.size());
		assertEquals("pdf-article", stored.get(0).getContentElement().getName());
	}
}
