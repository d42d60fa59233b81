/*
 * Reads the bundled raw resource application_settings into a flat map of settings. getSettings
 * opens the resource and hands it to the nested AppSettingsXmlParser; if the resource is missing
 * or the XML fails to parse, it logs the error and returns whatever was collected. The parser
 * reads only the Android section under the Settings root. processSubTag walks that section
 * recursively and joins nested tag names with / into keys such as Marketplace/GooglePlay.
 * Rendition and PublicationIdChoice elements add entries to lists stored under SupportedRenditions
 * and Backdoor/PublicationIdChoices, which is why values are typed Object.
 */
package com.albevio.dexter.android.walsworth.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {

    private Context _context;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Returns a new map on each call; after a failure, entries gathered before it are kept and the
     * error is only logged.
     */
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        try {
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return settings;

    }

    private static class AppSettingsXmlParser extends BaseXmlParser {
        public static void parseAppSettingsXml(InputStream contentInputStream, Map<String, Object> settings) throws XmlPullParserException, IOException {

            XmlPullParser parser = createParser(contentInputStream);
            parser.nextTag();

            try {
                // Begins on the root START_TAG that nextTag left current, so a Settings root is
                // matched on the first pass; the loop stops at the first END_TAG that next()
                // returns here.
                for (int currentEvent = parser.getEventType(); currentEvent != XmlPullParser.END_TAG; currentEvent = parser.next()) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String name = parser.getName();
                    if ("Settings".equals(name)) {
                        //The Settings root tag carries no values itself; its children are visited in turn.
                    } else if ("Android".equals(name)) {
                        processAndroidTag(parser, settings);
                    } else {
                        skipTag(parser);
                    }
                }
            } finally {
                // The stream is closed here whether parsing ends normally or throws, so
                // getSettings does not close it; an exception from close is ignored.
                if (contentInputStream != null) {
                    try {
                        contentInputStream.close();
                    } catch (Exception e) {
                        ;//eat it.
                    }
                }
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
            // Stepping past the Android start tag keeps its own name out of the path, so keys
            // begin with its children's names.
            parser.next();//Move to the first child tag of Android.
            processSubTag(parser, settings, "");
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String rootTagPath) throws XmlPullParserException, IOException {
            // Starts from whatever event the caller left current, so the first child is seen
            // without another next(); the first END_TAG returned ends this level's walk.
            for (int currentEvent = parser.getEventType(); currentEvent != XmlPullParser.END_TAG; currentEvent = parser.next()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // Paths grow as parent names joined by /, so these prefixes match Rendition and
                // PublicationIdChoice tags at any depth under those sections; the tag then still
                // goes through the text handling below.
                if (rootTagPath.startsWith("SupportedRenditions") && name.equals("Rendition")) {
                    processRenditionTag(parser, settings);
                } else if (rootTagPath.startsWith("Backdoor/PublicationIdChoices") && name.equals("PublicationIdChoice")) {
                    processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                }

                // Trimming makes whitespace-only content count as empty.
                String value = readXmlTextNoFail(parser).trim();

                // Marketplace is set to the store tag's name whether or not that tag has text, and
                // a later store tag overwrites an earlier one.
                if (rootTagPath.startsWith("Marketplace") && (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))) {
                    settings.put("Marketplace", name);
                }

                // Text makes a leaf setting; no text makes a container that is walked one level
                // deeper with its name on the path. For example, Marketplace containing
                // <GooglePlay>true</GooglePlay> stores Marketplace/GooglePlay -> true.
                if (!Strings.isNullOrEmpty(value)) {
                    settings.put(rootTagPath.concat(name), value);
                } else {
                    processSubTag(parser, settings, rootTagPath.concat(name + "/"));
                }
            }
        }

        @SuppressWarnings({"unchecked", "UncheckedType"})
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {

            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");

            if (shortEdgeStr != null && longEdgeStr != null) {
                // tryParse returns null for non-numeric text, so such a rendition is dropped
                // without logging.
                Integer shortEdge = Ints.tryParse(shortEdgeStr);
                Integer longEdge = Ints.tryParse(longEdgeStr);
                if (shortEdge != null && longEdge != null) {
                    // The list is created on the first valid Rendition and reused afterwards, so
                    // entries keep document order.
                    Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");
                    //noinspection VariableNotUsedInsideIf
                    if (renditions == null) {
                        renditions = new ArrayList<>();
                        settings.put("SupportedRenditions", renditions);
                    }
                    try {
                        // The long edge comes first: ShortEdge=768 and LongEdge=1024 add
                        // Dimension(1024, 768); a dimension rejected with IllegalArgumentException
                        // is logged and skipped.
                        renditions.add(new Dimension(longEdge, shortEdge));
                    } catch (IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.SETTINGS, e);
                    }
                }
            }
        }


        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String startTag) {

            // A choice needs both the Name and the Value attribute; one missing either is ignored.
            String nameStr = parser.getAttributeValue(null, "Name");
            String valueStr = parser.getAttributeValue(null, "Value");

            if (nameStr != null && valueStr != null) {
                // All choices share the one list stored under the section path, so that key holds
                // a list rather than a string.
                @SuppressWarnings({"unchecked", "UncheckedType"}) Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings.get(startTag);
                //noinspection VariableNotUsedInsideIf
                if (pairChoices == null) {
                    pairChoices = new ArrayList<>();
                    settings.put(startTag, pairChoices);
                }
                try {
                    pairChoices.add(new Pair<>(nameStr, valueStr));
                } catch (IllegalArgumentException e) {
                    DpsLog.e(DpsLogCategory.SETTINGS, e);
                }
            }
        }
    }
}
