/*
 * Lazily created process-wide holder that builds XML pull parsers. It prefers the Android platform
 * parser and falls back to a parser from XmlPullParserFactory. Factory errors are rethrown as
 * RuntimeException.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;

    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    /**
     * Returns a new parser on every call; an AssertionError from Xml.newPullParser leaves parser
     * null, which sends the call to the factory.
     */
    public XmlPullParser buildParser() {
        XmlPullParser parser = null;

        try {
            try {
                parser = Xml.newPullParser();
            } catch (AssertionError ae) {
                // do nothing but fall through to alternate processing
            }
            if (parser == null) {
                parser = _factory.newPullParser();
            }
            return parser;
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }


}
