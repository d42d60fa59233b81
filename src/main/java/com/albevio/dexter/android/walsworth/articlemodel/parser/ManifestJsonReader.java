/*
 * Reads a manifest.json stream through the injected ManifestJsonParser into a
 * ManifestJsonDescriptor. Any failure is logged as an error and rethrown as
 * ArticleReaderException. A non-null stream is closed whether or not parsing succeeded.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton public class ManifestJsonReader {

    @Inject
	ManifestJsonParser _manifestJsonParser;

	@Inject public ManifestJsonReader() {
	}

	public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson) throws ArticleReaderException
	{
		ManifestJsonDescriptor manifestJson;
		try {
			manifestJson = _manifestJsonParser.parse(inManifestJson);
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
			throw new ArticleReaderException(e);

		} finally {

			// Exceptions from close are ignored so they cannot replace the parse result or the
			// exception already being thrown.
			try {
				if (inManifestJson != null)
					inManifestJson.close();

			} catch (Exception e) {	}
		}

		return manifestJson;

	}
}
