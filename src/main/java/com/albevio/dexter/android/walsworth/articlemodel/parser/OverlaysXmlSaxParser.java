/*
 * Turns an overlays XML stream into a tree of article model overlays, bindings and actions with a
 * SAX handler. parseOverlaysXml builds a namespace-aware parser, runs OverlaysXmlHandler over the
 * stream and returns the handler's top-level list. Configuration, SAX, I/O and
 * IllegalArgumentException failures are rethrown as ArticleReaderException, and the stream is
 * closed in every case. The handler keeps a stack of open model objects. Each start tag reads the
 * top of that stack to decide where the new object attaches. Each end tag pops one entry; when
 * that entry is a scrollable frame or a multistate, the handler finishes it with the chunk grid or
 * the default state.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

/*
 * Format of the overlays XML (Overlays.xml beside the article XML). Coordinates are in article
 * units; hrefs are relative to the article folder. Every overlay element takes id, x, y, width,
 * height and an optional description (its accessibility text). Children of multistate states and
 * of scrollable frames are overlays again; a scrollable frame's children are placed relative to
 * the frame.
 *
 * <overlays version="1.0">
 *   <image id="photo" x="20" y="40" width="300" height="200" backgroundColor="0xFFFFFF"
 *          scaling="isomorphic" verticalJustification="center" horizontalJustification="center">
 *     <asset href="img/photo.jpg" width="600" height="400"/>
 *     <asset role="thumbnail" href="img/photo_thumb.jpg" width="60" height="40"/>
 *   </image>
 *   <hyperlink id="link" x="20" y="300" width="200" height="40" url="http://example.com/"
 *              openInApp="true" confirm="false" upState="img/up.png" downState="img/down.png"/>
 *   <multistate id="gallery" x="0" y="400" width="768" height="300" defaultState="s1"
 *               swipe="horizontal" circular="true" hiddenUntilTriggered="false" transitionDuration="500">
 *     <state id="s1"><image id="g1" x="0" y="0" width="768" height="300"><asset href="img/g1.png"/></image></state>
 *     <state id="s2"><image id="g2" x="0" y="0" width="768" height="300"><asset href="img/g2.png"/></image></state>
 *   </multistate>
 *   <button id="next" x="700" y="720" width="48" height="48" transitionDuration="500">
 *     <asset role="normal" href="img/next.png" width="48" height="48"/>
 *     <asset role="down" href="img/next_down.png" width="48" height="48"/>
 *     <onEvent type="click">
 *       <nextState target="gallery" forward="true" stopAtEnd="false"/>
 *     </onEvent>
 *     <match target="gallery" attribute="state" value="s2" setAttribute="selected" ifMatch="true" ifNoMatch="false"/>
 *   </button>
 *   <webview id="web" x="0" y="800" width="768" height="200" url="http://example.com/"
 *            autoStart="true" autoStartDelay="0" transparent="false" interactive="true" scaleToFit="false" trusted="false"/>
 *   <video id="movie" x="0" y="1024" width="768" height="432" href="media/movie.mp4" playInContext="true"
 *          autoStart="false" autoStartDelay="0" showControls="true" hideWhenFinished="false" allowPause="true"/>
 *   <audio id="sound" x="20" y="1500" width="64" height="64" href="media/sound.mp3" autoStart="false" background="true">
 *     <asset role="play" href="img/play.png" width="64" height="64"/>
 *     <asset role="pause" href="img/pause.png" width="64" height="64"/>
 *   </audio>
 *   <scrollableFrame id="frame" x="0" y="1600" width="768" height="300" showIndicators="true"
 *                    horizontalScroll="false" verticalScroll="true"
 *                    contentX="0" contentY="0" contentWidth="768" contentHeight="900">
 *     <image id="long" x="0" y="0" width="768" height="900"><asset href="img/long.png"/></image>
 *   </scrollableFrame>
 *   <imagePan id="map" x="0" y="1950" width="768" height="300" anchorX="0.5" anchorY="0.5">
 *     <asset href="img/map.jpg" width="2000" height="1200"/>
 *     <initialViewport x="0" y="0" width="1000" height="600"/>
 *   </imagePan>
 *   <imageSequence id="spin" x="0" y="2300" width="300" height="300" fps="16" circular="true" swipe="true"
 *                  tap="true" autoStart="false" autoStartDelay="0" loopCount="0" stopAtLast="false" reverse="false">
 *     <asset href="seq/1.png"/><asset href="seq/2.png"/>
 *   </imageSequence>
 *   <panorama id="pano" x="0" y="2700" width="768" height="400" fov="55" minFov="30" maxFov="80"
 *             upLimit="-90" downLimit="90" leftLimit="-180" rightLimit="180">
 *     <asset face="0" href="pano/front.jpg"/> ... faces 0 to 5
 *   </panorama>
 * </overlays>
 *
 * Assets: href, optional width and height, optional type ("raster", the default, or "pdf" with
 * page="n"). Bindings (button, multistate, scrollableFrame) are <onEvent type="click|doubleclick|enterview"
 * target="..."> holding one action, and <match .../> as above. Actions: changeState (target,
 * state), nextState (target, forward, stopAtEnd), playSlideshow (target, delay, stopAtEnd,
 * reverse, toggle, transitionDuration), start (target, stopAtEnd), stop, pause, reset (target),
 * sleep (time), setProperty (target, name, value), openLink (url, confirm, openInApp), and the
 * groups sequence / parallel holding actions; every action takes loopCount.
 */

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.BaseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.BindableOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ChangeStateOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HorizontalJustification;
import com.albevio.dexter.android.walsworth.articlemodel.HyperlinkOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImagePanOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageSequenceOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.NextStateOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OpenLinkAction;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayActionGroup;
import com.albevio.dexter.android.walsworth.articlemodel.PanoramaOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.PauseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.PlaySlideshowOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ResetOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.ScalingBehavior;
import com.albevio.dexter.android.walsworth.articlemodel.ScrollableFrameOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.SetPropertyOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.SleepOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StartOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.StopOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.VerticalJustification;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.WebviewOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the overlays XML (format above) into the articlemodel overlay classes.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser
{
	/**
	 * Each call creates a fresh factory and parser, so no parser state is shared between
	 * documents.
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// If the platform's factory rejects the namespaces feature, the exception is swallowed
			// and a parser is still built without it.
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
			// if we fail simply don't care
		}
		return factory.newSAXParser();
	}

	/**
	 * Parses the overlays document. The stream is closed whatever happens.
	 *
	 * @param inOverlaysXml the document
	 * @param rootUri uri of the article folder, which relative hrefs are resolved against
	 * @return the top level overlays, in document order
	 * @throws ArticleReaderException if the document cannot be parsed
	 */
	static List<Overlay> parseOverlaysXml(InputStream inOverlaysXml, Uri rootUri) throws ArticleReaderException
	{
		// The handler is filled only during parse, so its list is read after parse returns; a
		// failure part way through never returns a partial list.
		try {
			OverlaysXmlHandler handler = new OverlaysXmlHandler(rootUri);
			instantiateParser().parse(inOverlaysXml, handler);
			return handler._overlays;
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
		catch (IllegalArgumentException e) {
			// unknown enumeration values in the document
			throw new ArticleReaderException(e);
		}
		finally {
			// Runs after the return value is computed and after any of the rethrows, so the caller
			// never has to close the stream.
			close(inOverlaysXml);
		}
	}

	/**
	 * Places a scrollable frame's children in the chunk grid: cell [x][y] holds the children that
	 * meet the frame-sized chunk at column x, row y of the scrollable bounds.
	 */
	static void buildChunkGrid(ScrollableFrameOverlay frame)
	{
		// Chunks are the size of the frame's own bounds; the floor of 1 keeps the divisions below
		// from dividing by zero for an empty frame.
		int chunkWidth = Math.max(1, frame.bounds.width());
		int chunkHeight = Math.max(1, frame.bounds.height());
		Rect scrollable = frame.scrollableBounds;
		// Both counts round up and never drop below 1. For a 768x300 frame with scrollable bounds
		// (0,0,768,900): columns = ceil(768/768) = 1 and rows = ceil(900/300) = 3.
		int columns = Math.max(1, (int) Math.ceil((double) scrollable.width() / chunkWidth));
		int rows = Math.max(1, (int) Math.ceil((double) scrollable.height() / chunkHeight));
		@SuppressWarnings("unchecked")
		List<Overlay>[][] cells = new List[columns][rows];
		for (Overlay child : frame.children) {
			// Children without bounds cannot be placed, so they appear in no cell.
			if (child.bounds == null) {
				continue;
			}
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					int left = scrollable.left + x * chunkWidth;
					int top = scrollable.top + y * chunkHeight;
					// Rect.intersects needs a real overlap, so edges that only touch do not count.
					// In the 768x300 example, a child spanning y 250 to 550 lands in rows 0 and 1.
					// A child ending exactly at y 300 lands only in row 0.
					if (Rect.intersects(child.bounds, new Rect(left, top, left + chunkWidth, top + chunkHeight))) {
						if (cells[x][y] == null) {
							cells[x][y] = new ArrayList<Overlay>();
						}
						cells[x][y].add(child);
					}
				}
			}
		}
		frame.overlayChunkGrid = new Overlay[columns][rows][];
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				// Cells that no child meets get an empty array rather than null, so every grid
				// cell can be iterated without a null check.
				frame.overlayChunkGrid[x][y] = cells[x][y] == null ? new Overlay[0] : cells[x][y].toArray(new Overlay[cells[x][y].size()]);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private static final class OverlaysXmlHandler extends AbstractXmlSaxParser.BaseHandler
	{
		/**
		 * Base that every relative href, and the webview url, is resolved against.
		 */
		private final Uri _rootUri;
		/**
		 * Holds only overlays placed directly under the root element; nested overlays go into
		 * their state or frame instead.
		 */
		private final List<Overlay> _overlays = new ArrayList<Overlay>();
		/**
		 * Open elements: overlays, states, bindings, action groups and actions, with a marker for
		 * other elements so that each end tag pops exactly what its start tag pushed.
		 */
		private final Deque<Object> _stack = new ArrayDeque<Object>();
		/**
		 * Pushed for the root and for leaf elements (asset, initialViewport, match) that are not
		 * model objects needing children. Popping it in onEndElement does nothing.
		 */
		private static final Object OTHER = new Object();
		/**
		 * False until the root tag has been seen; the first start tag is checked against this
		 * flag.
		 */
		private boolean _inDocument = false;

		OverlaysXmlHandler(Uri rootUri)
		{
			_rootUri = rootUri;
		}

		@Override
		protected void onBeginElement(String name, Attributes a) throws SAXException
		{
			// The first element must be overlays, otherwise parsing stops. Pushing OTHER for it
			// leaves a one-entry stack, which is how addOverlay recognises the top level.
			if (!_inDocument) {
				if (!"overlays".equals(name)) {
					throw new SAXException("Expected overlays tag");
				}
				_inDocument = true;
				_stack.push(OTHER);
				return;
			}
			// The innermost open object decides what the new element may attach to.
			Object parent = _stack.peek();

			// Overlay names are tried before every other element name, whatever the parent.
			// addOverlay then rejects overlays in the wrong place instead of letting them fall
			// through to the action branch.
			Overlay overlay = createOverlay(name, a);
			if (overlay != null) {
				addOverlay(parent, overlay);
				// Pushed so that its assets, states, bindings or child overlays see it as their
				// parent.
				_stack.push(overlay);
				return;
			}

			// A state element only counts under a multistate. States are keyed by id, so a
			// repeated id replaces the earlier state in the map.
			if ("state".equals(name) && parent instanceof MultiStateOverlay) {
				MultiStateOverlay mso = (MultiStateOverlay) parent;
				MultiStateOverlay.State state = new MultiStateOverlay.State(required(a, "id"), mso);
				mso.states.put(state.id, state);
				_stack.push(state);
			}
			else if ("asset".equals(name)) {
				// Any parent reaches addAsset, which throws when that parent takes no assets. This
				// includes an asset placed inside an onEvent.
				addAsset(parent, a);
				_stack.push(OTHER);
			}
			else if ("initialViewport".equals(name) && parent instanceof ImagePanOverlay) {
				((ImagePanOverlay) parent).initialViewport = parseRectangleAttributes(a);
				_stack.push(OTHER);
			}
			else if ("onEvent".equals(name) && parent instanceof BindableOverlay) {
				// The type attribute is required and target is optional. The binding is pushed so
				// that its single action child can attach to it.
				OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(required(a, "type")));
				binding.target = a.getValue("target");
				((BindableOverlay) parent).bindings.add(binding);
				_stack.push(binding);
			}
			else if ("match".equals(name) && parent instanceof BindableOverlay) {
				MatchOverlayBinding match = new MatchOverlayBinding();
				match.target = a.getValue("target");
				// attribute and setAttribute are required. target, value, ifMatch and ifNoMatch
				// stay null when absent.
				match.attributeToMatch = required(a, "attribute");
				match.valueToMatch = a.getValue("value");
				match.attributeToSet = required(a, "setAttribute");
				match.valueToSetIfMatch = a.getValue("ifMatch");
				match.valueToSetIfNoMatch = a.getValue("ifNoMatch");
				((BindableOverlay) parent).bindings.add(match);
				_stack.push(OTHER);
			}
			else if (parent instanceof OnEventOverlayBinding || parent instanceof OverlayActionGroup) {
				// Any other element name under a binding or a group is read as an action, and
				// createAction throws for names it does not know. Under onEvent, each action is
				// assigned to the same field, so a later action element replaces an earlier one.
				BaseOverlayAction action = createAction(name, a);
				if (parent instanceof OnEventOverlayBinding) {
					((OnEventOverlayBinding) parent).action = action;
				} else {
					((OverlayActionGroup) parent).actions.add(action);
				}
				// Pushed so that a group's nested actions attach to it. A child of a plain action
				// finds no matching branch and is skipped.
				_stack.push(action);
			}
			else {
				// Unknown elements are skipped with their subtrees.
				skipTag(name);
			}
		}

		@Override
		protected void onEndElement(String name, CharSequence characterData) throws SAXException
		{
			// Every start tag in the handled branches pushed exactly one entry, so this pop
			// removes the object whose end tag this is.
			Object done = _stack.pop();
			if (done instanceof ScrollableFrameOverlay) {
				ScrollableFrameOverlay frame = (ScrollableFrameOverlay) done;
				// Without content attributes, the scrollable area is the frame's own size at the
				// origin, which gives a one-cell grid. The grid is built here because all of the
				// frame's children have been added by its end tag.
				if (frame.scrollableBounds == null) {
					frame.scrollableBounds = new Rect(0, 0, frame.bounds.width(), frame.bounds.height());
				}
				buildChunkGrid(frame);
			}
			else if (done instanceof MultiStateOverlay) {
				MultiStateOverlay mso = (MultiStateOverlay) done;
				// The defaultState attribute is read at the start tag, before any state exists, so
				// the id is only resolved here. Removing it also drops the map's hold on the
				// finished multistate.
				String defaultState = _defaultStates.remove(mso);
				if (defaultState != null) {
					mso.defaultState = mso.states.get(defaultState);
				}
				// An unknown or missing default id falls back to the first state the map yields. A
				// multistate with no states keeps no default.
				if (mso.defaultState == null && !mso.states.isEmpty()) {
					mso.defaultState = mso.states.values().iterator().next();
				}
			}
		}

		/**
		 * Holds each open multistate's defaultState attribute from its start tag until its end
		 * tag.
		 */
		private final java.util.Map<MultiStateOverlay, String> _defaultStates = new java.util.HashMap<MultiStateOverlay, String>();

		private void addOverlay(Object parent, Overlay overlay) throws SAXException
		{
			// Overlays may nest only in a multistate state, in a scrollable frame or directly
			// under the root.
			if (parent instanceof MultiStateOverlay.State) {
				((MultiStateOverlay.State) parent).children.add(overlay);
			}
			else if (parent instanceof ScrollableFrameOverlay) {
				((ScrollableFrameOverlay) parent).children.add(overlay);
			}
			else if (parent == OTHER && _stack.size() == 1) {
				_overlays.add(overlay);
			}
			else {
				throw new SAXException("Overlay " + overlay.id + " is not allowed here");
			}
		}

		private Overlay createOverlay(String name, Attributes a) throws SAXException
		{
			// Returns null for names that are not overlays, so onBeginElement goes on to try the
			// other element kinds.
			Overlay overlay;
			// The id is read before the type is known but only checked afterwards, so non-overlay
			// elements without an id are not rejected here.
			String id = a.getValue("id");
			if ("image".equals(name)) {
				ImageOverlay image = new ImageOverlay(id);
				// Colour is applied first, then alpha on top of it. Each call gets the current
				// value, so a missing attribute leaves the constructor's default in place.
				image.backgroundColor = convertColor(a.getValue("backgroundColor"), image.backgroundColor);
				image.backgroundColor = applyAlphaToColor(a.getValue("backgroundAlpha"), image.backgroundColor);
				// Enumerations are only set when the attribute is present; otherwise the
				// constructor's values stay.
				if (a.getValue("scaling") != null) image.scalingBehavior = ScalingBehavior.fromString(a.getValue("scaling"));
				if (a.getValue("verticalJustification") != null) image.verticalJustification = VerticalJustification.fromString(a.getValue("verticalJustification"));
				if (a.getValue("horizontalJustification") != null) image.horizontalJustification = HorizontalJustification.fromString(a.getValue("horizontalJustification"));
				overlay = image;
			}
			else if ("hyperlink".equals(name)) {
				HyperlinkOverlay link = new HyperlinkOverlay(id);
				String url = required(a, "url");
				// The link url is parsed as it stands and not resolved against the article folder.
				// The up and down state images below are resolved.
				link.uri = Uri.parse(url);
				link.uriDescription = a.getValue("urlDescription");
				link.requestNavigationConfirmation = convertToBoolean(a.getValue("confirm"));
				link.openInApplication = convertToBoolean(a.getValue("openInApp"));
				link.upStateAssetSource = a.getValue("upState");
				link.upStateAssetUri = link.upStateAssetSource == null ? null : resolveAssetUri(_rootUri, link.upStateAssetSource);
				link.downStateAssetSource = a.getValue("downState");
				link.downStateAssetUri = link.downStateAssetSource == null ? null : resolveAssetUri(_rootUri, link.downStateAssetSource);
				overlay = link;
			}
			else if ("button".equals(name)) {
				ButtonOverlay button = new ButtonOverlay(id);
				// The two-argument converters fall back to the value already on the object, which
				// keeps the constructor default when an attribute is absent.
				button.stateTransitionDuration = convertToInt(a.getValue("transitionDuration"), button.stateTransitionDuration);
				overlay = button;
			}
			else if ("multistate".equals(name)) {
				MultiStateOverlay mso = new MultiStateOverlay(id);
				String swipe = a.getValue("swipe");
				// Upper-casing with Locale.US and turning hyphens into underscores maps
				// "horizontal" to HORIZONTAL whatever the device locale. An unknown name makes
				// valueOf throw IllegalArgumentException, which parseOverlaysXml rethrows as
				// ArticleReaderException.
				if (swipe != null) mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.valueOf(swipe.toUpperCase(java.util.Locale.US).replace('-', '_'));
				mso.hiddenUntilTriggered = convertToBoolean(a.getValue("hiddenUntilTriggered"));
				mso.circularViewEnabled = convertToBoolean(a.getValue("circular"));
				mso.stateTransitionDuration = convertToInt(a.getValue("transitionDuration"), mso.stateTransitionDuration);
				if (a.getValue("defaultState") != null) _defaultStates.put(mso, a.getValue("defaultState"));
				overlay = mso;
			}
			else if ("webview".equals(name)) {
				WebviewOverlay web = new WebviewOverlay(id);
				// Unlike the hyperlink url, the webview url goes through resolveAssetUri, so a
				// relative url points into the article folder.
				web.uri = resolveAssetUri(_rootUri, required(a, "url"));
				web.autoStart = convertToBoolean(a.getValue("autoStart"), web.autoStart);
				web.autoStartDelay = convertToInt(a.getValue("autoStartDelay"), web.autoStartDelay);
				web.useTransparentBackground = convertToBoolean(a.getValue("transparent"), web.useTransparentBackground);
				web.userInteractionEnabled = convertToBoolean(a.getValue("interactive"), web.userInteractionEnabled);
				web.scaleContentToFit = convertToBoolean(a.getValue("scaleToFit"), web.scaleContentToFit);
				web.isTrustedContent = convertToBoolean(a.getValue("trusted"), web.isTrustedContent);
				web.hasSoftBottom = convertToBoolean(a.getValue("softBottom"), web.hasSoftBottom);
				overlay = web;
			}
			else if ("video".equals(name)) {
				VideoOverlay video = new VideoOverlay(id);
				// href is required and kept both as written and as a uri resolved against the
				// article folder.
				video.source = required(a, "href");
				video.uri = resolveAssetUri(_rootUri, video.source);
				video.playInContext = convertToBoolean(a.getValue("playInContext"), video.playInContext);
				video.autoStart = convertToBoolean(a.getValue("autoStart"), video.autoStart);
				video.autoStartDelay = convertToInt(a.getValue("autoStartDelay"), video.autoStartDelay);
				video.showControlsByDefault = convertToBoolean(a.getValue("showControls"), video.showControlsByDefault);
				video.hideWhenFinishedPlaying = convertToBoolean(a.getValue("hideWhenFinished"), video.hideWhenFinishedPlaying);
				video.allowPause = convertToBoolean(a.getValue("allowPause"), video.allowPause);
				overlay = video;
			}
			else if ("audio".equals(name)) {
				AudioOverlay audio = new AudioOverlay(id);
				audio.source = required(a, "href");
				audio.uri = resolveAssetUri(_rootUri, audio.source);
				audio.autoStart = convertToBoolean(a.getValue("autoStart"), audio.autoStart);
				audio.autoStartDelay = convertToInt(a.getValue("autoStartDelay"), audio.autoStartDelay);
				audio.continuePlayingInBackground = convertToBoolean(a.getValue("background"), audio.continuePlayingInBackground);
				// The lists are created here so that addAsset can append play and pause images as
				// they arrive.
				audio.playAssets = new ArrayList<Asset>();
				audio.pauseAssets = new ArrayList<Asset>();
				overlay = audio;
			}
			else if ("scrollableFrame".equals(name)) {
				ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
				frame.showScrollIndicators = convertToBoolean(a.getValue("showIndicators"), frame.showScrollIndicators);
				frame.allowHorizontalScroll = convertToBoolean(a.getValue("horizontalScroll"), frame.allowHorizontalScroll);
				frame.allowVerticalScroll = convertToBoolean(a.getValue("verticalScroll"), frame.allowVerticalScroll);
				// The content rectangle is only built when contentWidth is present; otherwise
				// onEndElement supplies the frame-sized default. contentX 0, contentY 0, width 768
				// and height 900 give Rect(0,0,768,900).
				if (a.getValue("contentWidth") != null) {
					int x = convertToInt(a.getValue("contentX")), y = convertToInt(a.getValue("contentY"));
					frame.scrollableBounds = new Rect(x, y, x + convertToInt(a.getValue("contentWidth")), y + convertToInt(a.getValue("contentHeight")));
				}
				overlay = frame;
			}
			else if ("imagePan".equals(name)) {
				ImagePanOverlay pan = new ImagePanOverlay(id);
				// Each anchor coordinate defaults to 0.5 when its attribute is absent.
				pan.anchorPoint = new PointF(convertToFloat(a.getValue("anchorX"), 0.5f), convertToFloat(a.getValue("anchorY"), 0.5f));
				overlay = pan;
			}
			else if ("imageSequence".equals(name)) {
				ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
				// The list is created here so that addAsset can append frames in document order.
				sequence.assets = new ArrayList<Asset>();
				sequence.framesPerSecond = convertToFloat(a.getValue("fps"), sequence.framesPerSecond);
				sequence.circularViewEnabled = convertToBoolean(a.getValue("circular"), sequence.circularViewEnabled);
				sequence.swipeEnabled = convertToBoolean(a.getValue("swipe"), sequence.swipeEnabled);
				sequence.tapEnabled = convertToBoolean(a.getValue("tap"), sequence.tapEnabled);
				sequence.autoStart = convertToBoolean(a.getValue("autoStart"), sequence.autoStart);
				sequence.autoStartDelay = convertToInt(a.getValue("autoStartDelay"), sequence.autoStartDelay);
				sequence.loopCount = convertToInt(a.getValue("loopCount"), sequence.loopCount);
				sequence.autoPlayStopAtLast = convertToBoolean(a.getValue("stopAtLast"), sequence.autoPlayStopAtLast);
				sequence.reverseImageOrder = convertToBoolean(a.getValue("reverse"), sequence.reverseImageOrder);
				overlay = sequence;
			}
			else if ("panorama".equals(name)) {
				PanoramaOverlay pano = new PanoramaOverlay(id);
				pano.initialFieldOfView = convertToFloat(a.getValue("fov"), pano.initialFieldOfView);
				pano.minFieldOfView = convertToFloat(a.getValue("minFov"), pano.minFieldOfView);
				pano.maxFieldOfView = convertToFloat(a.getValue("maxFov"), pano.maxFieldOfView);
				pano.upLimit = convertToFloat(a.getValue("upLimit"), pano.upLimit);
				pano.downLimit = convertToFloat(a.getValue("downLimit"), pano.downLimit);
				pano.leftLimit = convertToFloat(a.getValue("leftLimit"), pano.leftLimit);
				pano.rightLimit = convertToFloat(a.getValue("rightLimit"), pano.rightLimit);
				pano.rotX = convertToFloat(a.getValue("rotX"), pano.rotX);
				pano.rotY = convertToFloat(a.getValue("rotY"), pano.rotY);
				pano.useRectilinearFieldOfView = convertToBoolean(a.getValue("rectilinear"), pano.useRectilinearFieldOfView);
				overlay = pano;
			}
			else {
				return null;
			}
			// Checked only after the element is known to be an overlay, so the message can name
			// the overlay kind.
			if (id == null) {
				throw new SAXException("Missing id on " + name + " overlay");
			}
			// Bounds come from the element's rectangle attributes, in the coordinates of its
			// parent.
			overlay.bounds = parseRectangleAttributes(a);
			overlay.contentDescriptionForAutomation = a.getValue("description");
			return overlay;
		}

		private Asset parseAsset(Attributes a) throws SAXException
		{
			// href is required. width and height go through the one-argument converter, so absent
			// values fall to its default.
			String href = required(a, "href");
			Dimension size = new Dimension(convertToInt(a.getValue("width")), convertToInt(a.getValue("height")));
			Uri uri = resolveAssetUri(_rootUri, href);
			String type = a.getValue("type");
			// Only a pdf type gives a PdfAsset, with its page defaulting to 1. A missing type and
			// any type other than pdf give a raster asset.
			if (type != null && AssetType.fromString(type) == AssetType.PDF) {
				return new PdfAsset(uri, href, convertToInt(a.getValue("page"), 1), size);
			}
			return new RasterAsset(uri, href, size);
		}

		private void addAsset(Object parent, Attributes a) throws SAXException
		{
			Asset asset = parseAsset(a);
			// The role selects the slot. A missing or unrecognised role falls to the parent's main
			// asset, and a second asset for the same slot replaces the first.
			String role = a.getValue("role");
			if (parent instanceof ImageOverlay) {
				if ("thumbnail".equals(role)) ((ImageOverlay) parent).thumbnail = asset;
				else ((ImageOverlay) parent).asset = asset;
			}
			else if (parent instanceof ButtonOverlay) {
				ButtonOverlay button = (ButtonOverlay) parent;
				if ("down".equals(role)) button.downAsset = asset;
				else if ("selected".equals(role)) button.selectedAsset = asset;
				else if ("disabled".equals(role)) button.disabledAsset = asset;
				else button.normalAsset = asset;
			}
			else if (parent instanceof AudioOverlay) {
				// Audio keeps lists, so any number of pause and play images are kept in order;
				// every role other than pause counts as play.
				if ("pause".equals(role)) ((AudioOverlay) parent).pauseAssets.add(asset);
				else ((AudioOverlay) parent).playAssets.add(asset);
			}
			else if (parent instanceof ImagePanOverlay) {
				((ImagePanOverlay) parent).asset = asset;
			}
			else if (parent instanceof ImageSequenceOverlay) {
				((ImageSequenceOverlay) parent).assets.add(asset);
			}
			else if (parent instanceof PanoramaOverlay) {
				// The face index must lie in 0 to 5, one per panorama face. Anything outside that
				// range stops parsing instead of writing outside the face array.
				int face = convertToInt(a.getValue("face"));
				if (face < 0 || face >= 6) {
					throw new SAXException("Panorama face out of range: " + face);
				}
				((PanoramaOverlay) parent).assets[face] = asset;
			}
			else {
				// Reached for every other parent, such as a multistate, hyperlink, webview or
				// binding.
				throw new SAXException("Asset is not allowed here");
			}
		}

		private BaseOverlayAction createAction(String name, Attributes a) throws SAXException
		{
			BaseOverlayAction action;
			if ("sequence".equals(name) || "parallel".equals(name)) {
				// The group type comes from the element name itself. The list is created so that
				// nested actions can be appended while the group is on the stack.
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(name));
				group.actions = new ArrayList<BaseOverlayAction>();
				action = group;
			}
			else if ("changeState".equals(name)) {
				ChangeStateOverlayAction change = new ChangeStateOverlayAction();
				change.state = required(a, "state");
				action = change;
			}
			else if ("nextState".equals(name)) {
				// forward defaults to true when absent, unlike the other booleans here, which use
				// the one-argument converter.
				NextStateOverlayAction next = new NextStateOverlayAction(convertToBoolean(a.getValue("forward"), true));
				next.stopAtEnd = convertToBoolean(a.getValue("stopAtEnd"));
				action = next;
			}
			else if ("playSlideshow".equals(name)) {
				PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
				play.delayInMs = convertToInt(a.getValue("delay"), play.delayInMs);
				play.stopAtEnd = convertToBoolean(a.getValue("stopAtEnd"));
				play.reverseDirection = convertToBoolean(a.getValue("reverse"));
				play.toggle = convertToBoolean(a.getValue("toggle"));
				play.stateTransitionDurationInMs = convertToInt(a.getValue("transitionDuration"), play.stateTransitionDurationInMs);
				action = play;
			}
			else if ("start".equals(name)) {
				StartOverlayAction start = new StartOverlayAction();
				start.stopAtEnd = convertToBoolean(a.getValue("stopAtEnd"));
				action = start;
			}
			else if ("stop".equals(name)) {
				action = new StopOverlayAction();
			}
			else if ("pause".equals(name)) {
				action = new PauseOverlayAction();
			}
			else if ("reset".equals(name)) {
				action = new ResetOverlayAction();
			}
			else if ("sleep".equals(name)) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = convertToInt(a.getValue("time"));
				action = sleep;
			}
			else if ("setProperty".equals(name)) {
				SetPropertyOverlayAction set = new SetPropertyOverlayAction();
				set.propertyName = required(a, "name");
				set.propertyValue = a.getValue("value");
				action = set;
			}
			else if ("openLink".equals(name)) {
				// url is required and parsed as it stands, without resolving it against the
				// article folder.
				action = new OpenLinkAction(Uri.parse(required(a, "url")), convertToBoolean(a.getValue("confirm")),
						convertToBoolean(a.getValue("openInApp")));
			}
			else {
				throw new SAXException("Unknown action " + name);
			}
			// Only actions that are OverlayAction instances get a target; other actions ignore the
			// attribute.
			if (action instanceof OverlayAction) {
				((OverlayAction) action).target = a.getValue("target");
			}
			// loopCount is read for every action, groups included, and keeps the action's own
			// default when absent.
			action.loopCount = convertToInt(a.getValue("loopCount"), action.loopCount);
			return action;
		}

		/**
		 * A missing attribute becomes a SAXException, which parseOverlaysXml rethrows as
		 * ArticleReaderException.
		 */
		private static String required(Attributes a, String name) throws SAXException
		{
			String value = a.getValue(name);
			if (value == null) {
				throw new SAXException("Missing " + name + " attribute");
			}
			return value;
		}
	}
}
