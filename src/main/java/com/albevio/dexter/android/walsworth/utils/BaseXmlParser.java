/*
 * Static helpers that subclass parsers combine while walking XML with a pull parser. A parser is
 * created from a stream, and then text-only tags are read and unwanted subtrees skipped while the
 * parser stays on tag boundaries. Timestamps go through one shared SimpleDateFormat that is
 * adapted for "Z" and colon offsets and locked while in use, because SimpleDateFormat is not
 * thread-safe.
 */
package com.albevio.dexter.android.walsworth.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser
{
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        // Accepts a trailing "Z" and offsets written with a colon (e.g. "+01:00").
        
        @Override
        public Date parse(String string, ParsePosition position)
        {
            Date result;
            
            // Example: "2014-03-05T10:00:00Z" is parsed as "2014-03-05T10:00:00GMT", which the Z
            // pattern accepts as a general time zone.
            if( string.endsWith( "Z" ) == true )
            {
                result = super.parse( string.substring( 0, string.length() - 1 ) + "GMT", position );
            }
            else
            {
                // Example: "...10:00:00+01:00" loses the colon before its last two digits and
                // becomes "...10:00:00+0100".
                result = super.parse( string.replaceFirst( ":(?=[0-9]{2}$)", "" ), position );
            }

            return result;
        }
    };
    
    /**
     * Creates a parser and sets the various properties.
     */
    protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the pull parser detect the stream's encoding itself.
        parser.setInput(in, null);
        
        return parser;
    }
    
    /**
     * Sugar to read tags containing text.
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        String result;
        
        // Expects the parser on a START_TAG. With text content, it returns the text and advances
        // to the END_TAG. Otherwise, as for an empty element, it returns null and leaves the
        // parser on the event it just read.
        if( parser.next() == XmlPullParser.TEXT ) {
            result = parser.getText();
            parser.nextTag();
        }
        else {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Same as readXmlText, but it gives "" instead of null, so callers need no null check.
     */
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = readXmlText(parser);
        if( result == null ) {
            result = "";
        }
        return result;
    }
    
    /**
     * Skips the contents of a tag, indicated by the parser's
     * current position.  Start and end tags are tracked, so
     * self-closing and nested tags are skipped properly.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at depth 1, so the parser must be on the START_TAG being skipped. Example: on
        // <a>, "<b/>" adds and then removes a level and "</a>" reaches 0, leaving the parser on
        // that END_TAG.
        int depth = 1;
        
        do {
            switch( parser.next() ) {
                case XmlPullParser.START_TAG:
                    depth += 1;
                    break;
                case XmlPullParser.END_TAG:
                    depth -= 1;
                    break;
            }
        } while (depth != 0);
    }
    
    /**
     * Null or empty text gives null; any other text that cannot be parsed throws ParseException.
     */
    public static Date parseDateString(String dateString) throws ParseException {
        Date result;
        
        if( dateString != null && dateString.isEmpty() == false ) {
            synchronized( _dateParser ) {
                result = _dateParser.parse( dateString );
            }
        }
        else {
            result = null;
        }
        
        return result;
    }
}
