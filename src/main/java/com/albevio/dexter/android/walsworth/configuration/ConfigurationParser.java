/*
 * Turns the XML body of a viewer-role configuration response into a map from endpoint element
 * names to their text. parseViewerRoles expects a root result element. It skips apis and any
 * unknown child, and merges every endpoints block it finds through parseEndpoints. An
 * XmlPullParserException is rethrown wrapped in IOException, so callers handle a single failure
 * type. The class keeps no fields of its own, so one shared instance can serve every call.
 */
package com.albevio.dexter.android.walsworth.configuration;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigurationParser extends BaseXmlParser {

    @Inject
    public ConfigurationParser() {
    }

    public Map<String, String> parseViewerRoles(InputStream contentInputStream) throws IOException {
        Map<String, String> endpoints = new HashMap<>();
        try {
            XmlPullParser parser = createParser(contentInputStream);
            parser.nextTag();
            // A first tag other than result raises XmlPullParserException, which reaches the
            // caller as IOException.
            parser.require(XmlPullParser.START_TAG, null, "result");
            // The loop ends on the first END_TAG returned at this level, so skipTag and
            // parseEndpoints must leave the parser on each child's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("apis")) {
                    skipTag(parser);
                } else if (name.equals("endpoints")) {
                    // Several endpoints blocks merge into one map, and a later key overwrites an
                    // earlier one.
                    endpoints.putAll(parseEndpoints(parser));
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
                    skipTag(parser);
                }
            }

            return endpoints;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            endpoints.put(parser.getName(), readXmlTextNoFail(parser));
        }

        return endpoints;
    }
}
