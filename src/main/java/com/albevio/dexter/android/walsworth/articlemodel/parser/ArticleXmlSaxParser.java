package com.albevio.dexter.android.walsworth.articlemodel.parser;

import android.net.Uri;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class can populate an internal ArticleDescriptor model for you... it's 
 * AWESOME.
 */
final class ArticleXmlSaxParser extends AbstractXmlSaxParser
{
	//----------------------------------------------------------------------------------------------
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Namespace support makes SAX fill in localName, which the handler matches on. If the
			// feature cannot be set, names may arrive empty and the article check fails.
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
			// if we fail simply don't care
		}

		return factory.newSAXParser();
	}
	
	//----------------------------------------------------------------------------------------------
	static ArticleDescriptor parseArticleXmlToInternalModel(InputStream inArticleXml, Uri rootUri, ArticleDescriptor ad)
		throws ArticleReaderException
	{
		try {
		    SAXParser parser = instantiateParser();
		    ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler(rootUri, ad);
		    // Fills ad in place when it is non-null; otherwise a new descriptor is returned.
		    // Runtime exceptions from the handler, such as IllegalArgumentException for an unknown
		    // rendition type, pass through unwrapped.
		    parser.parse(inArticleXml, articleXmlhandler);
		    
		    return articleXmlhandler._articleDescriptor;
		}
		catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		}
		catch (SAXException e) {
			throw new ArticleReaderException(e);
		}
		catch (IOException e) {
			throw new ArticleReaderException(e);
		}
		finally {
			// The stream is closed on success and failure alike, so callers must not reuse it.
			close(inArticleXml);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	/**
	 * SAX handler for article document/metadata xml.  Likely this can only be used safely from here.
	 */
	private static final class ArticleXmlHandler extends AbstractXmlSaxParser.BaseHandler
	{
		/**
		 * Tracks the current level: article, content, page, rendition. Other elements under
		 * article or content are skipped whole, so each end tag that arrives closes exactly one
		 * level.
		 */
		private enum State
		{
			WANT_ARTICLE_TAG,
			INSIDE_ARTICLE_TAG,
			INSIDE_CONTENT_TAG,
			INSIDE_PAGE_TAG,
			INSIDE_RENDITION_TAG,
		}
		
		private State _state = State.WANT_ARTICLE_TAG;
		private Uri _rootUri = null;		
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();	// this is the warehouse for all the properties but most have default values
		private ContentStackAsset _asset;
		
		ArticleXmlHandler(Uri rootUri, ArticleDescriptor ad)
		{
			_rootUri = rootUri;
			_articleDescriptor = ad != null? ad : new ArticleDescriptor();
		}
		
		private static void parseArticleAttributes(Attributes attributes, ArticleDescriptor ad)
			throws SAXException
		{	
			// Version
			//
			ad.formatVersion = Version.fromString(attributes.getValue("version"));
			// A format older than the minimum parseable version aborts the whole parse.
			if (ad.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}
			
			// Smooth scrolling -- can be missing or present
			//
			ad.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));
			
			// Layout
			//
			String layout = attributes.getValue("layout");
			// An absent layout keeps whatever policy the descriptor already holds.
			if (layout != null) {
				ad.layoutPolicy = LayoutType.fromString(layout);
			}
			
			// Dimensions -- semi-required (we can assume these)
			//
			ad.dimensions = new Dimension(
					convertToInt(attributes.getValue("width")),
					convertToInt(attributes.getValue("height")));		
		}
		
		/**
		 * Parses attributes from: <code>&lt;rendition [attributes]&gt;</code>.  It
		 * requires that <code>_asset</code> exists first!
		 * 
		 * @param attributes attributes of the <code>rendition</code> tag
		 * @throws SAXException
		 */
		private void parseRenditionAttributes(Attributes attributes) throws SAXException
		{
			// Reached only from INSIDE_PAGE_TAG, after the page start has created _asset.
			if (_asset == null) {
				throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
			}
			
			AssetRendition rendition = new AssetRendition();
			
			rendition.type = AssetType.fromString(attributes.getValue("type"));
			
			rendition.source = attributes.getValue("href");
			if (rendition.source == null) {
				throw new SAXException("Missing href attribute for asset rendition");
			}
			// Relative hrefs are resolved against the article root. source keeps the raw attribute
			// value.
			rendition.uri = resolveAssetUri(_rootUri, rendition.source);

			// optional extras
			rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
			rendition.size = new Dimension(convertToInt(attributes.getValue("width")),
					convertToInt(attributes.getValue("height")));
			
			// role
			String role = attributes.getValue("role");
			// A missing role counts as content. Each role may appear once per page, and renditions
			// with any other role are dropped.
			if (role == null || role.equals("content")) {
				if (_asset.content != null) {
					throw new SAXException("Duplicate content rendition in asset tag");
				}
				_asset.content = rendition;
			} else if (role.equals("scrubber")) {
				if (_asset.scrubber != null) {
					throw new SAXException("Duplicate scrubber rendition in asset tag");
				}
				_asset.scrubber = rendition;
			} else if (role.equals("thumbnail")) {
				if (_asset.thumbnail != null) {
					throw new SAXException("Duplicate thumbnail rendition in asset tag");
				}
				_asset.thumbnail = rendition;
			}
		}
		
		/**
		 * State goop to be pushed down to {@link AbstractXmlSaxParser.BaseHandler#startElement(String, String, String, Attributes)}.
		 * We only allow a limited context of elements for asset xml. 
		 * 
		 * @see AbstractXmlSaxParser.BaseHandler#onBeginElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		protected void onBeginElement(String finishingElement, Attributes attributes)
				throws SAXException 
		{
			switch (_state) {
				case WANT_ARTICLE_TAG:
					// The root element must be article; anything else fails the parse.
					if (!finishingElement.equals("article")) {
						throw new SAXException("Expected article tag");
					}
					
					parseArticleAttributes(attributes, _articleDescriptor);
					_state = State.INSIDE_ARTICLE_TAG;
					break;
					
				case INSIDE_ARTICLE_TAG:
					if (finishingElement.equals("content")) {
						_state = State.INSIDE_CONTENT_TAG;
					} else {
						// Unknown children are skipped with their subtrees, so their end tags
						// never move the state.
						skipTag(finishingElement);
					}
					break;
					
				case INSIDE_CONTENT_TAG:
					if (finishingElement.equals("page")) {
						_asset = new ContentStackAsset();
						_state = State.INSIDE_PAGE_TAG;						
					} else {
						skipTag(finishingElement);
					}
					break;
					
				case INSIDE_PAGE_TAG:
					// A page may hold only rendition elements.
					if (!finishingElement.equals("rendition")) {
						throw new SAXException("Expected rendition tag");
					}
					parseRenditionAttributes(attributes);
					_state = State.INSIDE_RENDITION_TAG;
					break;
			}
		}

		/**
		 * State goop to be pushed down to {@link AbstractXmlSaxParser.BaseHandler#onEndElement}.  We are
		 * also checking for completion of any pages.  There is some custom error checking
		 * here too so don't freak out.
		 * 
		 * @throws SAXException
		 * 
		 * @see AbstractXmlSaxParser.BaseHandler#onEndElement(java.lang.String, java.lang.CharSequence)
		 */
		@Override
		protected void onEndElement(String finishingElement, CharSequence characterData)
			throws SAXException 
		{
			switch (_state) {
				case INSIDE_ARTICLE_TAG:
					// Any end tag in these states closes the current level. Elements that were
					// skipped never reach this point.
					_state = State.WANT_ARTICLE_TAG;
					break;
	
				case INSIDE_CONTENT_TAG:
					_state = State.INSIDE_ARTICLE_TAG;
					break;
					
				case INSIDE_PAGE_TAG:
					// Only the page end tag completes the asset. Rendition end tags are handled
					// under INSIDE_RENDITION_TAG.
					if (finishingElement.equals("page")) {
						// semi-require a content asset be defined for page by error check on content asset
						if (_asset == null || _asset.content == null) {
							// Each page needs a content rendition. Scrubber and thumbnail are
							// optional.
							throw new SAXException("Missing content asset rendition in asset");
						}
						
						// lazily create the asset list
						if (_articleDescriptor.assets == null) {
							// Stays null when no page is found, unless the given descriptor
							// already had a list; pages are then appended to it.
							_articleDescriptor.assets = new ArrayList<ContentStackAsset>();
						}
						_articleDescriptor.assets.add(_asset);
	
						_asset = null;
						_state = State.INSIDE_CONTENT_TAG;
					}
					break;
					
				case INSIDE_RENDITION_TAG:
					_state = State.INSIDE_PAGE_TAG;
					break;
			}
		}
	}
}
