/*
 * Parses a dynamic content manifest XML stream with SAX into a DynamicContentManifestDescriptor.
 * parseManifestToInternalModel builds a parser with namespaces enabled and external entities
 * disabled. It feeds the stream to a fresh ManifestHandler and returns the descriptor that handler
 * filled, rethrowing configuration, SAX and I/O failures as ArticleReaderException. The handler is
 * a small state machine: the root must be manifest, whose version is checked against a minimum.
 * The index, overlays and resource elements record their attributes into the shared descriptor,
 * and each end tag steps the state back out one level.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;
import com.albevio.dexter.android.walsworth.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser {

  /**
   * Feature failures are swallowed so a parser lacking a feature still yields a parser. The two
   * external-entity features share one try, so if the first throws, the second is not attempted.
   */
  private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/namespaces", true);
    } catch (SAXException e) {
    }
    // Do not resolve external entities; not every parser supports these features.
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
    } catch (SAXException e) {
    }
    return factory.newSAXParser();
  }

  /**
   * The stream is handed to close in the finally block, so the caller gives up the stream whether
   * parsing succeeds or throws.
   */
  static DynamicContentManifestDescriptor parseManifestToInternalModel(InputStream inManifestXml) throws ArticleReaderException {
    try {
    	SAXParser parser = instantiateParser();
    	ManifestHandler handler = new ManifestHandler();
        // SAX invokes the handler callbacks synchronously inside parse, so the descriptor is fully
        // populated by the time parse returns.
        parser.parse(inManifestXml, handler);
        return handler._manifestDescriptor;
      
    } catch(ParserConfigurationException e) {
    	throw new ArticleReaderException(e);
    } catch(SAXException e) {
    	throw new ArticleReaderException(e);
    } catch(IOException e){
    	throw new ArticleReaderException(e);
    } finally {
      close(inManifestXml);
    }
  }

  /**
   * Holds per-parse state: _state and _manifestDescriptor are set only in the constructor and
   * never reset, so each parse needs a new handler.
   */
  private static final class ManifestHandler extends BaseHandler {
    private static enum State { WANT_MANIFEST_TAG, INSIDE_MANIFEST_TAG, INSIDE_INDEX_TAG, INSIDE_OVERLAYS_TAG, INSIDE_RESOURCES_TAG, INSIDE_RESOURCE_TAG };
    
    private State _state;
    private DynamicContentManifestDescriptor _manifestDescriptor;

    ManifestHandler() {
      _state = State.WANT_MANIFEST_TAG;
      _manifestDescriptor = new DynamicContentManifestDescriptor();
    }

    /**
     * A version below MINIMUM_PARSEABLE_FORMAT_VERSION aborts the parse with a SAXException, which
     * the caller wraps in ArticleReaderException. A targetViewer value is passed to
     * safeParseVersion along with DEFAULT_TARGET_VIEWER_VERSION. dateModified is optional, and an
     * unparseable date is only logged as a warning, leaving dateModified unassigned.
     */
    private static void parseManifestAttributes(Attributes attributes, DynamicContentManifestDescriptor amd) throws SAXException {
      amd.formatVersion = Version.fromString( attributes.getValue("version") );
      if (amd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
        throw new SAXException("Manifest version is no longer supported.");
      }
      amd.targetViewerVersion = safeParseVersion( attributes.getValue("targetViewer"), ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION );
      String dateModified = attributes.getValue("dateModified");
      if (dateModified != null) {
        try {
          amd.dateModified = BaseXmlParser.parseDateString(dateModified);
        } catch (ParseException e) {
          DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
        }
      }
    } // parseManifestAttributes(…)
    
    private static void parseIndexAttributes(Attributes attributes, DynamicContentManifestDescriptor amd) {
      amd.indexType = attributes.getValue("type");
      amd.indexHRef = attributes.getValue("href");
    }

    private static void parseOverlaysAttributes(Attributes attributes, DynamicContentManifestDescriptor amd) {
      amd.overlaysHRef = attributes.getValue("href");
    }

    /**
     * A missing length becomes 0. A non-numeric length makes Integer.parseInt throw
     * NumberFormatException, which is not among the exceptions parseManifestToInternalModel
     * catches. Resources are keyed by href, so a later resource with the same href replaces the
     * earlier entry.
     */
    private void parseResourceAttributes(Attributes attributes, DynamicContentManifestDescriptor amd) throws SAXException {
      String href = attributes.getValue("href");
      Resource resource = new Resource(href,
    		  attributes.getValue("type"),
    		  attributes.getValue("length") == null ? 0 : Integer.parseInt(attributes.getValue("length")),
    		  attributes.getValue("md5"));
      amd.resources.put(href, resource);
    }

    /**
     * Dispatches on the current nesting state; only the element names expected at that depth cause
     * a transition and attribute capture.
     */
    @Override protected void onBeginElement(String name, Attributes attributes) throws SAXException {
      switch (_state) {
        case WANT_MANIFEST_TAG:
          if (name.equals("manifest")) {
            parseManifestAttributes(attributes, _manifestDescriptor);
            _state = State.INSIDE_MANIFEST_TAG;
          } else {
            // Any root element other than manifest stops the whole parse.
            throw new SAXException("Expected either folio or overlays tag");
          }
          break;

        case INSIDE_MANIFEST_TAG:
          if (name.equals("index")) {
            _state = State.INSIDE_INDEX_TAG;
            parseIndexAttributes(attributes, _manifestDescriptor);
          } else if (name.equals("overlays")) {
            _state = State.INSIDE_OVERLAYS_TAG;
            parseOverlaysAttributes(attributes, _manifestDescriptor);
          } else if (name.equals("resources")) {
            _state = State.INSIDE_RESOURCES_TAG;
          } else {
            // Children other than index, overlays and resources are handed to skipTag, and the
            // state stays INSIDE_MANIFEST_TAG.
            skipTag(name);
          }
          break;

        // No transition in the leaf states; the state changes only when the matching end tag
        // arrives.
        case INSIDE_INDEX_TAG:
          // should be no child elements
          break;

        case INSIDE_OVERLAYS_TAG:
          // should be no child elements
          break;

        case INSIDE_RESOURCES_TAG:
          if (name.equals("resource")) {
            _state = State.INSIDE_RESOURCE_TAG;
            parseResourceAttributes(attributes, _manifestDescriptor);
          } else {
            skipTag(name);
          }
          break;

        case INSIDE_RESOURCE_TAG:
        	// should be no children
          break;
      } // switch
    } // onBeginElement(…)

    /**
     * Mirrors onBeginElement: each end tag moves one level out. For example, </resource> returns
     * to INSIDE_RESOURCES_TAG so the next sibling resource is recognised, and </resources> returns
     * to INSIDE_MANIFEST_TAG.
     */
    @Override protected void onEndElement(String name, CharSequence text) throws SAXException {
      switch (_state) {
        case WANT_MANIFEST_TAG:
          break;

        case INSIDE_MANIFEST_TAG:
          _state = State.WANT_MANIFEST_TAG;
          break;

        case INSIDE_INDEX_TAG:
          _state = State.INSIDE_MANIFEST_TAG;
          break;

        case INSIDE_OVERLAYS_TAG:
          _state = State.INSIDE_MANIFEST_TAG;
          break;
          
        case INSIDE_RESOURCES_TAG:
          _state = State.INSIDE_MANIFEST_TAG;
          break;

        case INSIDE_RESOURCE_TAG:
          _state = State.INSIDE_RESOURCES_TAG;
          break;

      } // switch

    } // onEndElement(…)

  } // ManifestHandler

} // DynamicContentManifestXmlSaxParser
