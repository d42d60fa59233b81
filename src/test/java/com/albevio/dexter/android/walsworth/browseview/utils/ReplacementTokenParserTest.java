/*
 * Checks ReplacementTokenParser.parseTokenString against an article built through EntityFactory.
 * Tokens in double braces are replaced by the article's fields, and case and inner spaces in a
 * token name do not matter. Keywords are joined by a comma and a space, and text outside braces
 * such as $1 is kept. Unknown tokens and fields the article lacks become empty, and a null
 * template gives an empty string.
 */
package com.albevio.dexter.android.walsworth.browseview.utils;

import static org.junit.Assert.assertEquals;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReplacementTokenParserTest {

	@Test
	public void tokensAreReplacedByTheContentsValuesAndUnknownOrMissingOnesByNothing() {
		ArticleDescriptor descriptor = new ArticleDescriptor();
		descriptor.selfHref = "/publication/pub1/article/tokens";
		descriptor.name = "tokens";
		descriptor.title = "Tides";
		descriptor.author = "A. Writer";
		descriptor.keywords = new ArrayList<String>(Arrays.asList("sea", "moon"));
		EntityFactory factory = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(EntityFactory.class);
		Article article = factory.getOrCreateArticle(descriptor);

		assertEquals("Tides by A. Writer ($1) [sea, moon]",
				ReplacementTokenParser.parseTokenString("{{title}} by {{ Author }} ($1) [{{keywords}}]", article,
						RuntimeEnvironment.getApplication()));
		// department is never set and noSuchToken is unknown, so both vanish and only the literal
		// " -" parts remain; a null context is accepted here.
		assertEquals(" - -", ReplacementTokenParser.parseTokenString("{{department}} -{{noSuchToken}} -", article, null));
		assertEquals("", ReplacementTokenParser.parseTokenString(null, article, null));
	}
}
