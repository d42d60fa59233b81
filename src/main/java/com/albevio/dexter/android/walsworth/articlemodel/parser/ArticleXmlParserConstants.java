package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.utils.Version;

/**
 * Shared constants for the article xml parsers.
 */
final class ArticleXmlParserConstants
{
	/**
	 * Default viewer version to assume for the target version 
	 * if it is missing.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);	
}
