/*
 * Parses a legacy Folio.xml, in which pages and overlays share one document, into an
 * ArticleDescriptor whose tiles and overlays match those the newer two-document reader produces. A
 * SAX handler keeps a stack of open elements so each end tag pops what its start pushed. Page
 * renditions become ContentStackAssets, and overlays gather their overlayAssets until their end
 * tag, when the assets are attached. After parsing, defaults fill in missing folio attributes, and
 * tiles are laid out with ArticleXmlReader's shared methods. Legacy container and slideshow
 * overlays are then converted into MultiStateOverlay or ScrollableFrameOverlay before overlays are
 * matched to tiles.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ChangeStateOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HyperlinkOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImagePanOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageSequenceOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayEvent;
import com.albevio.dexter.android.walsworth.articlemodel.PanoramaOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ScrollableFrameOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.WebviewOverlay;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the Folio.xml of older articles, which holds pages and overlays in one document:
 *
 * <pre>
 * &lt;folio version="1.0" width="768" height="1024" layout="vertical" smoothScrolling="false"&gt;
 *   &lt;page&gt;&lt;rendition href="page1.png" width="768" height="1024" type="raster"/&gt;&lt;/page&gt;
 *   &lt;overlays&gt;
 *     &lt;overlay type="image" id="i1" x="0" y="0" width="100" height="100"&gt;
 *       &lt;overlayAsset id="a1" href="i1.png" width="100" height="100"/&gt;
 *     &lt;/overlay&gt;
 *     &lt;overlay type="slideshow" id="s1" x=".." y=".." width=".." height=".." autoStart="false" swipeEnabled="true"&gt;
 *       &lt;overlayAsset id="p1" href="s1.png"/&gt;&lt;overlayAsset id="p2" href="s2.png"/&gt;
 *       &lt;layout x="0" y="0" width=".." height=".."&gt;
 *         &lt;button targetId="p2" defaultId="b2" selectedId="b2s" x=".." y=".." width=".." height=".."/&gt;
 *       &lt;/layout&gt;
 *     &lt;/overlay&gt;
 *     &lt;overlay type="container" id="c1" ... layoutPolicy="snap" defaultState="st1"&gt;
 *       &lt;overlay .../&gt; (children, placed relative to the container)
 *       &lt;state id="st1" overlays="child1 child2"/&gt;
 *       &lt;event type="horizontalSwipe" handler="changeState" reverse="false"/&gt;
 *     &lt;/overlay&gt;
 *   &lt;/overlays&gt;
 * &lt;/folio&gt;
 * </pre>
 *
 * The other overlay types (hyperlink url, video/audio href, webview url, imagepan, 360 and
 * panorama with overlayAssets) take the attributes of the overlays XML. Containers with states
 * become multi-state overlays, those without become scrollable frames; slideshows become
 * multi-state overlays with one state per image and buttons that change state.
 */
@Singleton
public class FolioXmlReader
{
	/**
	 * No state of its own, so one injected instance can serve every call.
	 */
	@Inject
	public FolioXmlReader() {}

	/**
	 * @param inFolioXml the Folio.xml; closed when done
	 * @param root the article's folder, which hrefs are relative to
	 * @param skipOverlays whether to leave the overlays out
	 * @return the descriptor with layout, dimensions, pages, tiles and overlays filled
	 * @throws ArticleReaderException if the document cannot be parsed
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream inFolioXml, File root, boolean skipOverlays) throws ArticleReaderException
	{
		// Hrefs in the document are resolved against this file URI of the article folder.
		Uri rootUri = Uri.fromFile(root);
		FolioHandler handler = new FolioHandler(rootUri);
		try {
			// A fresh factory per call keeps the parser's configuration local to this read.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// SAXParser.parse rejects a null stream with IllegalArgumentException, which is why
			// that exception is caught below and wrapped like any parse failure.
			factory.newSAXParser().parse(inFolioXml, handler);
		}
		catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
			throw new ArticleReaderException(e);
		}
		finally {
			// The stream is closed whether parsing succeeds or throws, so callers hand over
			// ownership of inFolioXml.
			AbstractXmlSaxParser.close(inFolioXml);
		}

		// The handler's descriptor is read only after parsing ends without error; a SAXException
		// from any check inside the handler never reaches this point.
		ArticleDescriptor ad = handler._descriptor;
		ad.root = root;
		ad.isLegacyFolioFormat = true;
		// The folio tag's version, layout and smoothScrolling attributes may be absent, so the
		// same defaults as the non-legacy reader are applied.
		if (ad.formatVersion == null) {
			ad.formatVersion = ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
		}
		if (ad.layoutPolicy == null) {
			ad.layoutPolicy = LayoutType.HORIZONTAL;
		}
		if (ad.isSmoothscrolling == null) {
			ad.isSmoothscrolling = false;
		}
		// When no page element was read, the descriptor's assets stay null, createTiles returns an
		// empty list and pages becomes 0.
		ad.tiles = ArticleXmlReader.createTiles(ad);
		ad.pages = ad.tiles.size();

		List<Overlay> overlays = new ArrayList<Overlay>();
		// With skipOverlays the overlay list stays empty but is still assigned, so callers always
		// get a non-null list.
		if (!skipOverlays) {
			for (Overlay legacy : handler._overlays) {
				// Conversion runs on top-level overlays only; convertContainer recurses into
				// children, and a null result is dropped.
				Overlay converted = convert(legacy, rootUri);
				if (converted != null) {
					overlays.add(converted);
				}
			}
		}
		ad.overlays = overlays;
		ArticleXmlReader.assignOverlaysToTiles(ad.tiles, overlays);
		return ad;
	}

	/**
	 * Turns the legacy container and slideshow overlays into the current model; other overlays are
	 * already in it.
	 */
	static Overlay convert(Overlay overlay, Uri rootUri)
	{
		// Slideshows are checked first and anything else falls through unchanged, so image, video,
		// button and similar overlays pass through as they were read.
		if (overlay instanceof SlideshowOverlay) {
			return convertSlideshow((SlideshowOverlay) overlay, rootUri);
		}
		if (overlay instanceof ContainerOverlay) {
			return convertContainer((ContainerOverlay) overlay, rootUri);
		}
		return overlay;
	}

	private static Overlay convertContainer(ContainerOverlay container, Uri rootUri)
	{
		// Children are converted before the container, so a nested container or slideshow is
		// already in the current model when states are assigned.
		List<Overlay> children = new ArrayList<Overlay>();
		for (Overlay child : container.children) {
			Overlay converted = convert(child, rootUri);
			if (converted != null) {
				children.add(converted);
			}
		}

		// A container without state elements, which includes every legacy scrollable frame,
		// becomes a scrollable frame rather than a multi-state overlay.
		if (container.overlayStates.isEmpty()) {
			ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
			copyBase(container, frame);
			frame.bindings.addAll(container.bindings);
			frame.showScrollIndicators = container.showScrollIndicators;
			// The content area starts at the container's own size at the origin, because children
			// are placed relative to the container, then grows to cover every child.
			Rect content = new Rect(0, 0, container.bounds.width(), container.bounds.height());
			for (Overlay child : children) {
				if (child.bounds != null) {
					content.union(child.bounds);
				}
				frame.children.add(child);
			}
			frame.scrollableBounds = content;
			// Worked example: a 300x200 container with a child at (0,150,300,450) gives content
			// (0,0,300,450), so only vertical scrolling is allowed.
			frame.allowHorizontalScroll = content.width() > container.bounds.width();
			frame.allowVerticalScroll = content.height() > container.bounds.height();
			// Called only after the children and scrollableBounds are set on the frame.
			OverlaysXmlSaxParser.buildChunkGrid(frame);
			return frame;
		}

		// A container with states becomes a multi-state overlay that shares the container's id.
		MultiStateOverlay mso = new MultiStateOverlay(container.id);
		copyBase(container, mso);
		mso.bindings.addAll(container.bindings);
		mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
		mso.circularViewEnabled = container.circularViewEnabled;
		mso.stateTransitionDuration = container.stateTransitionDuration;
		// A converted child joins a state only when its id is listed in that state's overlays
		// attribute, so unlisted children appear in no state; a repeated state id replaces the
		// earlier state.
		for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), mso);
			for (Overlay child : children) {
				if (entry.getValue().contains(child.id)) {
					state.children.add(child);
				}
			}
			mso.states.put(state.id, state);
		}
		// A missing or unknown defaultState falls back to the first state the states map yields;
		// the map cannot be empty here because overlayStates was not.
		mso.defaultState = container.defaultState != null ? mso.states.get(container.defaultState) : null;
		if (mso.defaultState == null) {
			mso.defaultState = mso.states.values().iterator().next();
		}
		// Only events handled by changeState set swipe behavior, and a later one overwrites an
		// earlier one.
		for (OverlayEvent event : container.overlayEvents) {
			if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
				if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
					// Any event type other than horizontalSwipe is treated as a vertical swipe.
					mso.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
				} else {
					mso.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
				}
			}
		}
		return mso;
	}

	private static Overlay convertSlideshow(SlideshowOverlay slideshow, Uri rootUri)
	{
		MultiStateOverlay mso = new MultiStateOverlay(slideshow.id);
		copyBase(slideshow, mso);
		// Slideshows always wrap around from the last image to the first.
		mso.circularViewEnabled = true;
		// The delay is in seconds and the transition duration in milliseconds, so a crossFadeDelay
		// of 0.5 becomes 500; without crossFade it is 0.
		mso.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
		mso.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		// A slideshow not selected by default starts hidden until triggered.
		mso.hiddenUntilTriggered = !slideshow.defaultSelected;

		// Images fill the layout's display area, or the whole slideshow at its own origin when
		// there is no layout.
		Rect display = slideshow.layout != null && slideshow.layout.displayBounds != null
				? slideshow.layout.displayBounds : new Rect(0, 0, slideshow.bounds.width(), slideshow.bounds.height());
		// Assets referenced by buttons are their faces, not slides, and are kept out of the
		// states.
		Set<String> buttonAssets = new HashSet<String>();
		if (slideshow.layout != null && slideshow.layout.buttons != null) {
			for (SlideshowOverlay.Button button : slideshow.layout.buttons) {
				buttonAssets.add(button.defaultId);
				buttonAssets.add(button.selectedId);
			}
		}
		List<String> ids = new ArrayList<String>();
		if (slideshow.assets != null) {
			ids.addAll(slideshow.assets.keySet());
			// Example: assets p1, p2, b2, b2s with one button whose default is b2 and selected is
			// b2s leave states p1 and p2.
			ids.removeAll(buttonAssets);
			// Reversing happens before the states are built, so the first state, which becomes the
			// default, is the last image.
			if (slideshow.reverseImageOrder) {
				java.util.Collections.reverse(ids);
			}
			for (String id : ids) {
				MultiStateOverlay.State state = new MultiStateOverlay.State(id, mso);
				// Each image gets a derived id such as s1/p1, keeping it apart from the
				// slideshow's own id.
				ImageOverlay image = new ImageOverlay(slideshow.id + "/" + id);
				// Each image gets its own copy of the display rectangle, so later changes to one
				// image's bounds do not move the others.
				image.bounds = new Rect(display);
				image.asset = slideshow.assets.get(id);
				state.children.add(image);
				mso.states.put(id, state);
			}
		}
		// A slideshow with no image assets keeps no default state.
		if (!mso.states.isEmpty()) {
			mso.defaultState = mso.states.values().iterator().next();
		}
		return mso;
	}

	/**
	 * @return buttons that show the slideshow's states, to be laid over it
	 */
	static List<ButtonOverlay> slideshowButtons(SlideshowOverlay slideshow)
	{
		List<ButtonOverlay> buttons = new ArrayList<ButtonOverlay>();
		// Without a layout, its buttons or the slideshow's assets, no buttons are made;
		// finishOverlay fills the assets before calling this.
		if (slideshow.layout == null || slideshow.layout.buttons == null || slideshow.assets == null) {
			return buttons;
		}
		int i = 0;
		for (SlideshowOverlay.Button button : slideshow.layout.buttons) {
			// Buttons are named by their order in the layout, such as s1/button0 and s1/button1.
			ButtonOverlay overlay = new ButtonOverlay(slideshow.id + "/button" + (i++));
			overlay.bounds = new Rect(button.bounds);
			// Button bounds are relative to the slideshow, so they are shifted by its origin: a
			// button at (10,10,50,30) on a slideshow at (100,200) lands at (110,210,150,230).
			overlay.bounds.offset(slideshow.bounds.left, slideshow.bounds.top);
			overlay.normalAsset = slideshow.assets.get(button.defaultId);
			overlay.downAsset = slideshow.assets.get(button.selectedId);
			// The pressed face doubles as the selected face.
			overlay.selectedAsset = overlay.downAsset;
			// Clicking switches the slideshow to the state named by the button's targetId.
			OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			ChangeStateOverlayAction change = new ChangeStateOverlayAction();
			change.target = slideshow.id;
			change.state = button.targetId;
			click.action = change;
			overlay.bindings.add(click);
			// This binding marks the button selected while the slideshow's state equals the
			// button's target, and unselected otherwise.
			MatchOverlayBinding match = new MatchOverlayBinding();
			match.target = slideshow.id;
			match.attributeToMatch = "state";
			match.valueToMatch = button.targetId;
			match.attributeToSet = "selected";
			match.valueToSetIfMatch = "true";
			match.valueToSetIfNoMatch = "false";
			overlay.bindings.add(match);
			buttons.add(overlay);
		}
		return buttons;
	}

	private static void copyBase(Overlay from, Overlay to)
	{
		// The same Rect instance is shared, not copied, so changing the converted overlay's bounds
		// changes the legacy overlay's too.
		to.bounds = from.bounds;
		to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
	}

	static Asset toAsset(OverlayAsset asset, Uri rootUri)
	{
		if (asset == null) {
			return null;
		}
		// The asset's href is resolved against the article root, so relative paths point into the
		// article folder.
		Uri uri = UriResolver.resolve(rootUri, asset.source);
		// Only an explicit PDF type gives a PdfAsset, whose page comes from a trailing #n on the
		// href, for example doc.pdf#3 gives page 3; every other type gives a raster asset.
		if (asset.type == AssetType.PDF) {
			return new PdfAsset(uri, asset.source, ArticleXmlReader.pdfPageIndex(asset.source), asset.size);
		}
		return new RasterAsset(uri, asset.source, asset.size);
	}

	/** Gives access to the base handler's uri resolution outside a handler. */
	private static final class UriResolver extends AbstractXmlSaxParser.BaseHandler
	{
		/**
		 * Exposes resolveAssetUri, reachable from a BaseHandler subclass, to the static toAsset;
		 * the element callbacks below do nothing because this class never parses.
		 */
		static Uri resolve(Uri root, String href)
		{
			return resolveAssetUri(root, href);
		}

		@Override
		protected void onBeginElement(String name, Attributes attributes) {}

		@Override
		protected void onEndElement(String finishingElement, CharSequence characterData) {}
	}

	//----------------------------------------------------------------------------------------------
	private static final class FolioHandler extends AbstractXmlSaxParser.BaseHandler
	{
		/**
		 * Base URI for every href and url in the document.
		 */
		private final Uri _rootUri;
		private final ArticleDescriptor _descriptor = new ArticleDescriptor();
		private final List<Overlay> _overlays = new ArrayList<Overlay>();
		/** Open overlays, rendition pages and markers, so each end tag pops what its start pushed. */
		private final Deque<Object> _stack = new ArrayDeque<Object>();
		/**
		 * Overlay assets wait here, per overlay, until that overlay's end tag, because the kind of
		 * asset each becomes depends on all of them being read.
		 */
		private final Map<Overlay, List<OverlayAsset>> _assets = new LinkedHashMap<Overlay, List<OverlayAsset>>();
		private final Map<Overlay, Attributes> _attributes = new LinkedHashMap<Overlay, Attributes>();
		/**
		 * Marker pushed for elements that need no object of their own, so every end tag still pops
		 * exactly one entry.
		 */
		private static final Object OTHER = new Object();
		/**
		 * Set by the first start tag, which must be folio.
		 */
		private boolean _inDocument = false;

		FolioHandler(Uri rootUri)
		{
			_rootUri = rootUri;
		}

		@Override
		protected void onBeginElement(String name, Attributes a) throws SAXException
		{
			// The nearest open element decides where a tag belongs; a tag in the wrong place falls
			// through to skipTag.
			Object parent = _stack.peek();
			// Any root element other than folio fails the whole parse.
			if (!_inDocument) {
				if (!"folio".equals(name)) {
					throw new SAXException("Expected folio tag");
				}
				_inDocument = true;
				_descriptor.formatVersion = safeParseVersion(a.getValue("version"), null);
				_descriptor.dimensions = new Dimension(convertToInt(a.getValue("width")), convertToInt(a.getValue("height")));
				if (a.getValue("layout") != null) {
					_descriptor.layoutPolicy = LayoutType.fromString(a.getValue("layout"));
				}
				_descriptor.isSmoothscrolling = convertToBoolean(a.getValue("smoothScrolling"));
				// The root is pushed too, so its end tag has something to pop.
				_stack.push(OTHER);
			}
			else if ("page".equals(name)) {
				// Renditions are collected on this page object, which is checked and added to the
				// descriptor when the page ends.
				_stack.push(new ContentStackAsset());
			}
			else if ("rendition".equals(name) && parent instanceof ContentStackAsset) {
				AssetRendition rendition = new AssetRendition();
				// A rendition without a type is read as raster.
				rendition.type = AssetType.fromString(a.getValue("type") == null ? "raster" : a.getValue("type"));
				rendition.source = a.getValue("href");
				if (rendition.source == null) {
					throw new SAXException("Missing href attribute for rendition");
				}
				rendition.uri = resolveAssetUri(_rootUri, rendition.source);
				rendition.size = new Dimension(convertToInt(a.getValue("width")), convertToInt(a.getValue("height")));
				String role = a.getValue("role");
				ContentStackAsset stack = (ContentStackAsset) parent;
				// Any role other than thumbnail or scrubber, including none, sets the content
				// rendition, so a later content rendition replaces an earlier one.
				if ("thumbnail".equals(role)) stack.thumbnail = rendition;
				else if ("scrubber".equals(role)) stack.scrubber = rendition;
				else stack.content = rendition;
				// Pushing OTHER rather than the rendition keeps the page as the parent of any
				// following rendition.
				_stack.push(OTHER);
			}
			else if ("overlays".equals(name)) {
				_stack.push(OTHER);
			}
			else if ("overlay".equals(name)) {
				// An overlay goes into a container's children only when a container is the nearest
				// open element; any other placement, including inside a slideshow, makes it
				// top-level.
				Overlay overlay = createOverlay(a);
				if (parent instanceof ContainerOverlay) {
					((ContainerOverlay) parent).children.add(overlay);
				} else {
					_overlays.add(overlay);
				}
				_stack.push(overlay);
			}
			else if ("overlayAsset".equals(name) && parent instanceof Overlay) {
				OverlayAsset asset = new OverlayAsset();
				asset.id = a.getValue("id");
				asset.tag = a.getValue("tag");
				asset.source = a.getValue("href");
				if (asset.source == null) {
					throw new SAXException("Missing href attribute for overlay asset");
				}
				if (a.getValue("type") != null) {
					asset.type = AssetType.fromString(a.getValue("type"));
				}
				asset.size = new Dimension(convertToInt(a.getValue("width")), convertToInt(a.getValue("height")));
				// The list is keyed by the overlay object, created on the overlay's first asset.
				List<OverlayAsset> list = _assets.get(parent);
				if (list == null) {
					list = new ArrayList<OverlayAsset>();
					_assets.put((Overlay) parent, list);
				}
				list.add(asset);
				_stack.push(OTHER);
			}
			else if ("state".equals(name) && parent instanceof ContainerOverlay) {
				// The overlays attribute is split on runs of whitespace after trimming, so "child1
				// child2" gives the set {child1, child2}; a missing attribute gives an empty set.
				String ids = a.getValue("overlays");
				((ContainerOverlay) parent).overlayStates.put(a.getValue("id"),
						new HashSet<String>(ids == null ? new ArrayList<String>() : Arrays.asList(ids.trim().split("\\s+"))));
				_stack.push(OTHER);
			}
			else if ("event".equals(name) && parent instanceof ContainerOverlay) {
				OverlayEvent event = new OverlayEvent();
				event.type = OverlayEvent.Type.fromString(a.getValue("type"));
				event.handler = OverlayEvent.Handler.fromString(a.getValue("handler"));
				event.reverseDirection = convertToBoolean(a.getValue("reverse"));
				((ContainerOverlay) parent).overlayEvents.add(event);
				_stack.push(OTHER);
			}
			else if ("layout".equals(name) && parent instanceof SlideshowOverlay) {
				SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
				layout.displayBounds = parseRectangleAttributes(a);
				layout.buttons = new ArrayList<SlideshowOverlay.Button>();
				((SlideshowOverlay) parent).layout = layout;
				// The layout itself is pushed so that button tags find it as their parent.
				_stack.push(layout);
			}
			else if ("button".equals(name) && parent instanceof SlideshowOverlay.Layout) {
				SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				button.bounds = parseRectangleAttributes(a);
				button.defaultId = a.getValue("defaultId");
				button.selectedId = a.getValue("selectedId");
				button.targetId = a.getValue("targetId");
				button.stopEnabled = convertToBoolean(a.getValue("stopEnabled"));
				((SlideshowOverlay.Layout) parent).buttons.add(button);
				_stack.push(OTHER);
			}
			else {
				// Unknown tags, and known tags in the wrong place, are passed to skipTag without a
				// push.
				skipTag(name);
			}
		}

		@Override
		protected void onEndElement(String name, CharSequence characterData) throws SAXException
		{
			// The popped entry is the one pushed by the matching start tag, so finishOverlay and
			// the page check run after their element leaves the stack and peek then gives the
			// parent.
			Object done = _stack.pop();
			if (done instanceof ContentStackAsset) {
				ContentStackAsset stack = (ContentStackAsset) done;
				// Every page needs a content rendition; thumbnails and scrubbers alone fail the
				// parse.
				if (stack.content == null) {
					throw new SAXException("Missing content rendition in page");
				}
				// The list is created on the first page, so a document without pages leaves assets
				// null.
				if (_descriptor.assets == null) {
					_descriptor.assets = new ArrayList<ContentStackAsset>();
				}
				_descriptor.assets.add(stack);
			}
			else if (done instanceof Overlay) {
				finishOverlay((Overlay) done);
			}
		}

		private Overlay createOverlay(Attributes a) throws SAXException
		{
			// Ids are required because states, buttons and converted overlays refer to overlays by
			// id.
			String id = a.getValue("id");
			if (id == null) {
				throw new SAXException("Missing id on overlay");
			}
			// Each case reads only its own type's attributes; the second argument of each
			// convertTo call is the field's current value, kept when the attribute is absent or
			// unreadable.
			OverlayType type = OverlayType.fromString(a.getValue("type"));
			Overlay overlay;
			switch (type) {
				case IMAGE: overlay = new ImageOverlay(id); break;
				case HYPERLINK: {
					HyperlinkOverlay link = new HyperlinkOverlay(id);
					// A missing url becomes an empty Uri rather than null.
					link.uri = Uri.parse(a.getValue("url") == null ? "" : a.getValue("url"));
					link.openInApplication = convertToBoolean(a.getValue("openInApp"));
					link.requestNavigationConfirmation = convertToBoolean(a.getValue("confirm"));
					overlay = link;
					break;
				}
				case BUTTON: overlay = new ButtonOverlay(id); break;
				case SLIDESHOW: {
					SlideshowOverlay slideshow = new SlideshowOverlay(id);
					// Slideshow attributes are stored as read; convertSlideshow and
					// slideshowButtons later turn them into state changes and buttons.
					slideshow.crossFadeImages = convertToBoolean(a.getValue("crossFade"), slideshow.crossFadeImages);
					slideshow.crossFadeImageDelay = convertToFloat(a.getValue("crossFadeDelay"), slideshow.crossFadeImageDelay);
					slideshow.defaultSelected = convertToBoolean(a.getValue("defaultSelected"), slideshow.defaultSelected);
					slideshow.autoStart = convertToBoolean(a.getValue("autoStart"), slideshow.autoStart);
					slideshow.autoStartDelay = convertToFloat(a.getValue("autoStartDelay"), slideshow.autoStartDelay);
					slideshow.loopCount = convertToInt(a.getValue("loopCount"), slideshow.loopCount);
					slideshow.reverseImageOrder = convertToBoolean(a.getValue("reverse"), slideshow.reverseImageOrder);
					slideshow.tapEnabled = convertToBoolean(a.getValue("tapEnabled"), slideshow.tapEnabled);
					slideshow.swipeEnabled = convertToBoolean(a.getValue("swipeEnabled"), slideshow.swipeEnabled);
					slideshow.swipeStop = convertToBoolean(a.getValue("swipeStop"), slideshow.swipeStop);
					slideshow.autoTransitionDuration = convertToFloat(a.getValue("autoTransitionDuration"), slideshow.autoTransitionDuration);
					slideshow.autoPlayStopAtLast = convertToBoolean(a.getValue("stopAtLast"), slideshow.autoPlayStopAtLast);
					overlay = slideshow;
					break;
				}
				case CONTAINER: {
					ContainerOverlay container = new ContainerOverlay(id);
					if (a.getValue("layoutPolicy") != null) {
						container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(a.getValue("layoutPolicy"));
					}
					container.showScrollIndicators = convertToBoolean(a.getValue("showIndicators"), container.showScrollIndicators);
					container.hiddenUntilTriggered = convertToBoolean(a.getValue("hiddenUntilTriggered"), container.hiddenUntilTriggered);
					container.circularViewEnabled = convertToBoolean(a.getValue("circular"), container.circularViewEnabled);
					container.stateTransitionDuration = convertToInt(a.getValue("transitionDuration"), container.stateTransitionDuration);
					container.defaultState = a.getValue("defaultState");
					overlay = container;
					break;
				}
				case VIDEO: {
					VideoOverlay video = new VideoOverlay(id);
					video.source = a.getValue("href");
					video.uri = video.source == null ? null : resolveAssetUri(_rootUri, video.source);
					video.playInContext = convertToBoolean(a.getValue("playInContext"), video.playInContext);
					video.autoStart = convertToBoolean(a.getValue("autoStart"), video.autoStart);
					video.showControlsByDefault = convertToBoolean(a.getValue("showControls"), video.showControlsByDefault);
					overlay = video;
					break;
				}
				case AUDIO: {
					AudioOverlay audio = new AudioOverlay(id);
					audio.source = a.getValue("href");
					audio.uri = audio.source == null ? null : resolveAssetUri(_rootUri, audio.source);
					audio.autoStart = convertToBoolean(a.getValue("autoStart"), audio.autoStart);
					audio.playAssets = new ArrayList<Asset>();
					audio.pauseAssets = new ArrayList<Asset>();
					overlay = audio;
					break;
				}
				case WEBVIEW: {
					WebviewOverlay web = new WebviewOverlay(id);
					web.uri = a.getValue("url") == null ? null : resolveAssetUri(_rootUri, a.getValue("url"));
					web.autoStart = convertToBoolean(a.getValue("autoStart"), web.autoStart);
					overlay = web;
					break;
				}
				case IMAGE_PAN: overlay = new ImagePanOverlay(id); break;
				case IMAGE_SEQUENCE: {
					ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
					sequence.assets = new ArrayList<Asset>();
					sequence.framesPerSecond = convertToFloat(a.getValue("fps"), sequence.framesPerSecond);
					overlay = sequence;
					break;
				}
				case PANORAMA: overlay = new PanoramaOverlay(id); break;
				case SCROLLABLE_FRAME: {
					// Legacy scrollable frames are containers without states.
					overlay = new ContainerOverlay(id);
					break;
				}
				default:
					// ad and application overlays are not shown
					overlay = new UnsupportedOverlay(id);
					break;
			}
			// Bounds and description are read the same way for every type, including unsupported
			// ones.
			overlay.bounds = parseRectangleAttributes(a);
			overlay.contentDescriptionForAutomation = a.getValue("description");
			return overlay;
		}

		/**
		 * Hands the overlay assets, now all read, to the overlay.
		 */
		private void finishOverlay(Overlay overlay)
		{
			// Removing the entry both fetches the assets and frees the map slot once the overlay
			// is done.
			List<OverlayAsset> assets = _assets.remove(overlay);
			if (assets == null) {
				assets = new ArrayList<OverlayAsset>();
			}
			// Image and image pan overlays take only the first asset; with no assets their asset
			// stays unset.
			if (overlay instanceof ImageOverlay && !assets.isEmpty()) {
				((ImageOverlay) overlay).asset = toAsset(assets.get(0), _rootUri);
			}
			else if (overlay instanceof ImagePanOverlay && !assets.isEmpty()) {
				((ImagePanOverlay) overlay).asset = toAsset(assets.get(0), _rootUri);
			}
			else if (overlay instanceof ButtonOverlay) {
				ButtonOverlay button = (ButtonOverlay) overlay;
				// The first asset is the normal face and the second the pressed face; any others
				// are ignored.
				if (assets.size() > 0) button.normalAsset = toAsset(assets.get(0), _rootUri);
				if (assets.size() > 1) button.downAsset = toAsset(assets.get(1), _rootUri);
			}
			else if (overlay instanceof ImageSequenceOverlay) {
				for (OverlayAsset asset : assets) {
					((ImageSequenceOverlay) overlay).assets.add(toAsset(asset, _rootUri));
				}
			}
			else if (overlay instanceof PanoramaOverlay) {
				// A panorama keeps at most six assets in document order, and further ones are
				// dropped.
				for (int i = 0; i < assets.size() && i < 6; i++) {
					((PanoramaOverlay) overlay).assets[i] = toAsset(assets.get(i), _rootUri);
				}
			}
			else if (overlay instanceof AudioOverlay) {
				for (OverlayAsset asset : assets) {
					// Assets tagged pause go to the pause list and all others, untagged included,
					// to the play list.
					List<Asset> list = "pause".equals(asset.tag) ? ((AudioOverlay) overlay).pauseAssets : ((AudioOverlay) overlay).playAssets;
					list.add(toAsset(asset, _rootUri));
				}
			}
			else if (overlay instanceof SlideshowOverlay) {
				SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
				// Insertion order is kept so states follow the document order of the slides.
				slideshow.assets = new LinkedHashMap<String, Asset>();
				for (OverlayAsset asset : assets) {
					// Assets without an id are keyed by their href; a repeated key replaces the
					// earlier asset.
					slideshow.assets.put(asset.id != null ? asset.id : asset.source, toAsset(asset, _rootUri));
				}
				// The slideshow's buttons follow it as overlays of their own.
				for (ButtonOverlay button : slideshowButtons(slideshow)) {
					// Buttons must be built after the assets are set, because slideshowButtons
					// returns nothing without them.
					addBeside(slideshow, button);
				}
			}
			else if (overlay instanceof UnsupportedOverlay) {
				// Unsupported overlays are read fully, so their nested tags are consumed, then
				// removed from wherever createOverlay's caller placed them.
				removeOverlay(overlay);
			}
		}

		private void addBeside(Overlay sibling, Overlay overlay)
		{
			// The finished overlay is already popped, so the top of the stack is the slideshow's
			// parent, and buttons land in the same list the slideshow is in.
			Object parent = _stack.peek();
			if (parent instanceof ContainerOverlay) {
				((ContainerOverlay) parent).children.add(overlay);
			} else {
				_overlays.add(overlay);
			}
		}

		private void removeOverlay(Overlay overlay)
		{
			// As in addBeside, the top of the stack is the parent whose list received this overlay
			// when its start tag was read.
			Object parent = _stack.peek();
			if (parent instanceof ContainerOverlay) {
				((ContainerOverlay) parent).children.remove(overlay);
			} else {
				_overlays.remove(overlay);
			}
		}
	}

	/** Stand-in for the overlay types this viewer does not show; dropped once read. */
	private static final class UnsupportedOverlay extends Overlay
	{
		/**
		 * Carries only the id and the bounds and description set by createOverlay.
		 */
		UnsupportedOverlay(String id)
		{
			super(id);
		}
	}
}
