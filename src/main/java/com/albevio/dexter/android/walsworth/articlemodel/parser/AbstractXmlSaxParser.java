package com.albevio.dexter.android.walsworth.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract base class for xml parsing classes.
 */
abstract class AbstractXmlSaxParser
{
	/**
	 * Closes an input stream, swallowing any exceptions.
	 * 
	 * @param in
	 */
	static void close(InputStream in)
	{
		// Accepts null so callers can close whatever stream they were given in a finally block. A
		// failure to close is ignored.
		if (in != null) {
			try { in.close(); }
			catch (Exception e) {}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	protected abstract static class BaseHandler extends DefaultHandler
	{
		/**
		 * Subclasses see only elements outside skipped subtrees, through onBeginElement and
		 * onEndElement, together with the text gathered for each element.
		 */
		protected CharBuffer _charData;
		/**
		 * Zero means nothing is being skipped. Otherwise it is the number of open elements in the
		 * skipped subtree, counting the skipped element itself.
		 */
		protected int _skippedTagDepth = 0;
		
		/**
		 * Here we instantiate an internal <code>CharBuffer</code>.  Subclass must
		 * be sure to call this method through inheritance or else repeated document
		 * parses will throw an exception since the buffer state is not reset.
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument()
		{
			// Every other callback uses the buffer, so it must exist before the first element
			// arrives. endDocument sets it back to null.
			_charData = new CharBuffer();
		}
		
		/**
		 * Signals the beginning of each element to {@link #onBeginElement(String, Attributes)}
		 * if the depth is past the ignore zone.
		 * 
		 * {@inheritDoc}
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
		{
			// if we are inside an ignore zone, just increment the skip count,
			// otherwise call the protected onBeginElement()
			if (_skippedTagDepth > 0) {
				++_skippedTagDepth;
			} else {
				// The buffer is cleared only here. At an end tag it therefore holds all text since
				// the latest un-skipped start tag, including text from children already closed.
				_charData.clear();
				onBeginElement(localName, attributes);
			}
		}
		
		/**
		 * Accumulates characters as we go, up to the end tag.  If we are in a skip
		 * zone, we just don't care.  No exceptions are thrown from this guy.
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (length > 0 && _skippedTagDepth == 0) {
				
				// sometimes whitespace characters shows up as content... this
				// makes the check on content length useless so we dispense
				// with any data that is only made up of whitespace.
				int i = start, end = start + length;
				// A chunk made only of spaces, tabs, CR or LF is dropped. Once any other character
				// appears, the whole chunk is kept, whitespace included, so "  a " is appended as
				// is.
				while (i < end) {
					switch (ch[i]) {
						case ' ':
						case '\r':
						case '\n':
						case '\t':
							++i;
							continue;
							
						default:
							_charData.append(ch, start, length);
							return;
					}
				}
			}
		}
		
		/**
		 * Signals the end of each element to {@link #onEndElement(String, CharSequence)}
		 * if the caller is past the ignore zone.
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
			// if we are inside an ignore zone, just decrement the skip count,
			// otherwise call the protected onEndElement()
			if (_skippedTagDepth > 0) {
				// This also consumes the end tag of the element passed to skipTag, so onEndElement
				// never sees it.
				--_skippedTagDepth;
			} else {
				onEndElement(localName, _charData.toString());
			}
		}
		
		/**
		 * Here we ZERO the internal buffer of whatever was in it.
		 */
		@Override
		public void endDocument()
		{
			// After this, every callback except startDocument throws until a new document starts.
			_charData.clear();
			_charData = null;
		}
		
		/**
		 * This is what you will implement so the above will actually
		 * be used.  It is protected and called whenever we see a new element
		 * in an un-ignored zone.
		 * 
		 * @param name
		 * @param attributes
		 * @throws SAXException
		 */
		protected abstract void onBeginElement(String name, Attributes attributes)
			throws SAXException;
		
		/**
		 * Called whenever an element ends in an un-ignored zone.
		 * 
		 * @param finishingElement
		 * @param characterData - data accumulated for this element, if any
		 * @throws SAXException
		 */
		protected abstract void onEndElement(String finishingElement, CharSequence characterData)
			throws SAXException;
		
		/**
		 * Convenience method for conversion and handling of a <code>String</code>
		 * to a <code>Version</code> with a default. 
		 * 
		 * @param value
		 * @param defaultValue used when <code>value</code> is null
		 * @return <code>value</code> parsed as a version.
		 */
		protected static Version safeParseVersion(String value, Version defaultValue) {
			return value != null? Version.fromString(value) : defaultValue;
		}
		
		protected static boolean convertToBoolean(CharSequence value) {
			return convertToBoolean(value, false);
		}
		
		/**
		 * Convenience method for conversion and handling of <code>CharSequence</code>
		 * to a reasonable, waterproofed default. 
		 * 
		 * @param value
		 * @param defaultValue used when <code>value</code> is null
		 * @return <code>value</code> parsed as a bool.
		 */
		protected static boolean convertToBoolean(CharSequence value, boolean defaultValue) {
			// Only the exact, case-sensitive "true" gives true. "TRUE", "1" and "" all give false.
			return value != null? "true".contentEquals(value) : defaultValue;
		}
		
		/**
		 * Like this version of <code>convertToInt()</code> except it
		 * uses a 0 as the default value when the input is null.
		 * 
		 * @param value
		 * @return the parsed value
		 * 
		 * @see BaseHandler#convertToInt(CharSequence, int)
		 */
		protected static int convertToInt(CharSequence value) {
			return convertToInt(value, 0);
		}
		
		/**
		 * Convenience method for converting an <code>AttributeList</code> value
		 * (a <code>CharSequence</code>) to an <code>int</code>.  If
		 * the param is null then <code>defaultValue</code> will be
		 * used.  Parsing stops at the first non-digit character.
		 *  
		 * @param value the thing to convert
		 * @param defaultValue the default value if <code>value</code> is null
		 * @return the parsed value
		 * @throws NumberFormatException <code>value</code> is empty
		 * 
		 * @see BaseHandler#convertToInt(CharSequence)
		 */
		protected static int convertToInt(CharSequence value, int defaultValue)
		{
			int reval = defaultValue;
			if (value != null) {
				int length = value.length();
				// An empty value throws, while a null value yields the default.
				if (length <= 0) {
					throw new NumberFormatException("Bad integer");
				}
							
				int i = 0;
				boolean neg = value.charAt(i) == '-';
				
				if (neg) {
					++i;
				}
				int num = 0; 
				// Reads an optional leading minus and then digits, ignoring everything after the
				// first non-digit. For example, "-12px" gives -12 and "abc" gives 0.
				while (i < length) {
					char ch = value.charAt(i);
					if (ch < '0' || ch > '9') {
						break;
					}
					num = num * 10 + (ch - '0');
					++i;
				}
				if (neg) {
					num = -num;
				}
				reval = num;
			}
			return reval;
		}
		
		/**
		 * Resolves an XML uri (which may be relative) to a fully
		 * qualified uri.
		 * 
		 * @param rootUri
		 * @param rawUri possibly relative (to root) uri
		 * @return a fully resolved uri
		 */
		protected static Uri resolveAssetUri(Uri rootUri, String rawUri) {
			return UriUtils.resolveUri(rootUri, rawUri);
		}
		
		/**
		 * Parses a rectangle from <code>attributes</code>.  Missing
		 * attributes count as 0.
		 *   
		 * @param attributes attribs "x", "y", "width" and "height"
		 * @return a rectangle with left, top, right, and bottom coordinates
		 * @throws NumberFormatException if any of the values are empty
		 */
		protected static Rect parseRectangleAttributes(Attributes attributes)
		{
			int x = convertToInt(attributes.getValue("x")),
				y = convertToInt(attributes.getValue("y")),
				w = convertToInt(attributes.getValue("width")),
				h = convertToInt(attributes.getValue("height"));
			
			// Width and height become right and bottom. For example, x=10, y=20, width=30,
			// height=40 gives Rect(10, 20, 40, 60).
			return new Rect(x, y, x + w, y + h);
		}
		
		/**
		 * Converts a color character representation such as:
		 * <ol>
		 * <li>rrggbb</li>
		 * <li>0xrrggbb</li>
		 * </ol>
		 * Parsing stops at the first non-hex character.
		 * 
		 * @param hexColor color as hex number (0-F) 
		 * @param defaultValue value to give if <code>hexColor</code> is null; its
		 * 		alpha is kept for the converted color
		 * @return the converted value or <code>defaultValue</code> if
		 * 		<code>hexColor</code> was null
		 */
		static int convertColor(CharSequence hexColor, int defaultValue)
		{
			int reval = defaultValue;
			if (hexColor != null) {
				// eat the optional hex indicator so we only worry about
				// hex digits as we go
				int valIndex = 0,
					len = hexColor.length();
				// Requiring len > 2 leaves a bare "0x" to the digit loop, where the 'x' stops
				// parsing after the 0.
				if (len > 2 && 
					hexColor.charAt(0) == '0')
				{
					char c = hexColor.charAt(1);
					if (c == 'x' || c == 'X') {
						valIndex += 2;
					}
				}
				// Alpha always comes from defaultValue, and only the low 24 bits of the parsed
				// number give red, green and blue. With default 0x80000000, both "0xFF8800" and
				// "12FF8800" give 0x80FF8800.
				int alpha = Color.alpha(defaultValue),
					argb = 0;
				for (int i = valIndex; i < len; ++i) {
					char c = hexColor.charAt(i);
					if (c >= '0' && c <= '9') {
						argb = argb * 16 +  (c - '0');
					} else if (c >= 'a' && c <= 'f') {
						argb = argb * 16 + ((c - 'a') + 10);
					} else if (c >= 'A' && c <= 'F') {
						argb = argb * 16 + ((c - 'A') + 10);
					} else {
						break;
					}
				}
				reval = Color.argb(alpha, Color.red(argb), Color.green(argb), Color.blue(argb));
			}
			return reval;
		}
		
		static int applyAlphaToColor(CharSequence alpha, int color) {
			int reval = color;
			if (alpha != null) {
				try {
					// Alpha is a fraction of 1: "0.5" gives 127 because the cast drops the .5.
					// Results outside 0..255 are clamped, and an unparsable value leaves color
					// unchanged.
					int alphaVal = (int) (Float.parseFloat(alpha.toString()) * 255.0f);
					reval = Color.argb(Math.min(Math.max(alphaVal, 0), 255), Color.red(color), Color.green(color), Color.blue(color));
				} catch (NumberFormatException e) {
					// pass
				}
			}
			
			return reval;
		}
		
		protected static float convertToFloat(CharSequence value, float defaultValue)
		{
			// A null value yields the default, but a non-null value that is not a float throws
			// NumberFormatException.
			return value != null? Float.parseFloat(value.toString()) : defaultValue;
		}
		
		protected static float convertToFloat(CharSequence value)
		{
			return convertToFloat(value, 0f);
		}
		
		/**
		 * Ignore this element and its children --
		 * just parse but pretend we're not.  This counts elements
		 * for you and can be used in the absence or presence
		 * of other ignored elements.
		 * 
		 * @param element Name of element to ignore.
		 */
		protected void skipTag(String element) {
			// Takes effect for the element whose start was just passed to onBeginElement. The name
			// is not checked; the depth alone pairs the call with the matching end tag.
			++_skippedTagDepth;
		}
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * A buffer like implementation backed by a <code>char</code> array which grows as needed.
	 * It is useful for accumulating str data that come from multiple calls but in
	 * an amorphous way (sizes vary). 
	 */
	protected final static class CharBuffer implements CharSequence
	{
		/** Real buffer*/
		private char[] _data;
		/** The size of the valid data stored*/
		private int _size = 0;
		
		/** 
		 * Shortcut for resetting this buffer. 
		 */
		void clear()
		{
			// Keeps the array for reuse. Old chars remain but lie past _size, so they cannot be
			// read.
			_size = 0;
		}
		
		/** 
		 * Appends chars to this buffer.  When the buffer is too small it is
		 * reallocated to twice the required size.
		 */
		void append(char[] src, int start, int length)
		{
			// IE if length == 0 then don't really do too much
			if (length > 0) {
				int size = _size + length;
				
				// resize if data is short or nothing here yet
				if (_data == null || _data.length < size) {
					char[] newBuff = _data;
					// Growing to twice the needed size keeps repeated appends cheap. Appending 10
					// chars to an empty buffer allocates 20; appending 15 more needs 25 and
					// allocates 50.
					_data = new char[size * 2];
					if (newBuff != null && _size > 0) {
						System.arraycopy(newBuff, 0, _data, 0, _size);
					}
				}
				System.arraycopy(src, start, _data, _size, length);
				_size += length;
			}
		}
		
		/** 
		 * @return the string data as it stands at this present time 
		 */
		@Override
		public String toString()
		{
			// Checks _size first because _data is still null before the first non-empty append.
			return _size == 0? "" : new String(_data, 0 , _size);
		}
		
		@Override
		public int length() {
			return _size;
		}
		
		@Override
		public char charAt(int index) {
			if (index < 0 || index >= _size) {
				throw new IndexOutOfBoundsException();
			}
			return _data[index];
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			if (start < 0 || end < 0 || start > end || start > _size || end > _size) {
				throw new IndexOutOfBoundsException();
			}
			
			// Returns a copy, so later appends or clears do not change it.
			return _data != null ? new String(_data, start, end - start) : "";
		}
	}
}
