package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is the Jackson parser implementation for parsing article manifest.json
 * resources.
 *
 */
@Singleton public class ManifestJsonParser {

    /**
     * Dagger sets this field through the generated adapter. It stays null on an instance built
     * with new directly, and parse would then fail.
     */
    @Inject
	JsonFactory _jsonFactory;

	@Inject public ManifestJsonParser() {
	}

	/**
	 * Parse the Json manifest into the manifest descriptor model type.
	 * @param in The <code>manifest.json</code> resource stream.
	 * @return The internal model object representing the manifest.
	 * @throws IOException
	 */
	public ManifestJsonDescriptor parse(InputStream in) throws IOException {
		// Fields absent from the JSON keep the descriptor's default values.
		ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();

		// The parser is not closed here; ManifestJsonReader closes the underlying stream.
		JsonParser jp = _jsonFactory.createParser(in);

		// outer object brace {
		if (jp.nextToken() != JsonToken.START_OBJECT) {
			throw new IOException("manifest.json does not start with a JSON object");
		}

		// iterate over the name/value pairs of the code
		while (jp.nextToken() != JsonToken.END_OBJECT) {

			// The token is the JSON *name* of the field we just hit
			//  like "version"
			String fieldName = jp.getCurrentName();

			// Next token is the JSON value
			jp.nextToken();

            // Note: *manifest.json* has the top-level fields "version", "targetViewer",
			// "dateModified" and "_links"; "_links" holds a "resources" array whose
			// entries have "href", "type", "length" and "md5" fields.

			//
			// Process each of the fields in the top-level section of manifest.json
			//
			if ("version".equals(fieldName)) {
				manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
			}
			else if ("targetViewer".equals(fieldName)) {
				manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
			}
			else if ("dateModified".equals(fieldName)) {
			  // currently not stored
			}
			else if ("_links".equals(fieldName)) {
				// object brace {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					// Get the JSON name (tag) for the field, like "resources"
					fieldName = jp.getCurrentName();

					//
					// Process each item in the _links section of manifest.json
					//
					if ("resources".equals(fieldName)) {
						// This will be the "[" array start token, which we don't process.
						jp.nextToken();

						// Iterate over the Resource instances
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							// A resource entry that lacks a field gets null for strings and 0 for
							// length.
							String href = null;
							String type = null;
							int length = 0;
							String md5 = null;

							// process the individual fields of the Resource
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								fieldName = jp.getCurrentName();
								jp.nextToken();	// move to value

								if ("href".equals(fieldName)) {
									href = jp.getText();
								}
								else if ("type".equals(fieldName)) {
									type = jp.getText();
								}
								else if ("length".equals(fieldName)) {
									length = jp.getIntValue();
								}
								else if ("md5".equals(fieldName)) {
									md5 = jp.getText();
								}
								else {
									// skipChildren passes over a whole nested object or array
									// value. A scalar needs nothing more, because the loop's next
									// call moves past it.
									jp.skipChildren();
								}
							}

							// We've got all the resource data, so create it.
							Resource resource = new Resource(href, type, length, md5);
							// Entries are keyed by href, so a duplicate href replaces the earlier
							// resource.
							manifestJsonDescriptor.resources.put(href, resource);

							// Track shared resources (which are deferenced and NOT contained within this folio).
							if ("application/vnd.adobe.symboliclink+json".equals(resource.type)) {
								// Symbolic-link resources appear both in resources and in
								// sharedResources.
								manifestJsonDescriptor.sharedResources.add(resource);
							}
						}	// finished iterating over resources
					} else {
						jp.skipChildren();
					}
				}
			} else {
				// Encountered unexpected JSON sub-field.
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'." , fieldName);
				// The whole value is skipped so that the next token is the next field name.
				jp.skipChildren();
			}
		}
		return manifestJsonDescriptor;
	}

}
