/*
 * STAND-IN: the content server. A small working replacement, written for this project, of the
 * servers the app talks to (which can't be had here): the configuration service, the delivery
 * edge, the entitlement service, the accounts service (preflight), client-event logging and push
 * registration. Plain Java 8 and the JDK's com.sun.net.httpserver; it listens on 127.0.0.1 only.
 *
 * It serves what lies in the content folder it is given (content/README.txt beside this file
 * gives the folder layout; an example publication ships there); nothing is canned here. Entity JSON files may hold ${server}, which is
 * answered as this server's base URL (http://127.0.0.1:PORT).
 *
 * Start alone:    java -cp target/classes contentserver.ContentServer --port 8765 --content stubs/contentserver/content
 *                 (the port defaults to the one in src/main/res/raw/application_settings.xml)
 * Start in-process: ContentServer server = ContentServer.start(port, contentDir); ... server.stop();
 *
 * URL space (BASE = http://127.0.0.1:PORT, E = BASE/edge/publication/{id}, the folder content/{id}/):
 *   GET      BASE/config/1?role=viewer          endpoints XML (edge, preview_edge, entitlement, logging, amas)
 *   GET|HEAD E                                  the publication (publication.json)
 *   GET|HEAD E/{type}/{name}[;version=N]        an entity: view, layout, cardTemplate, article, banner, dynamicBanner
 *            (views with ?embed=all carry their first elements page, layout and card templates)
 *   GET|HEAD E/view/{name}/elements?page=N      a page of the elements listed in view/{name}.elements, with next/prev
 *            (each element with its sortValue, its place in that list)
 *   GET|HEAD E/view/{name}/elements/{type}/{name}  the page holding that element
 *   GET|HEAD E/article/{name}/productIds        the article's product ids
 *   GET|HEAD E/search?q=...  E/search/elements?q=...&page=N   search over the articles and views
 *   GET      E/logo                             302 to E/images/logo.png?edgeAuthToken=...
 *   GET|HEAD E/images/...                       images (thumbnails, backgrounds, logo)
 *   GET|HEAD E/{article|dynamicBanner}/{name}/contents/...   the entity folder's files; its manifest.xml is
 *            made from the folder when it has none, and a manifest.json with no shared resources
 *            (a protected article's are refused)
 *   BASE/entitlement/...                        the entitlement service (EntitlementEndpoint)
 *   GET      BASE/amas/permissions              preflight accounts (content/accounts/permissions.json), with a Bearer token
 *   GET      BASE/logging/logClientEvent?...    printed and kept (getLoggedEvents)
 *   POST     BASE/push/register                 form POST, printed and kept (getPushRegistrations)
 *   GET      BASE/articles.json                 side-loading list of the free articles with content folders
 *            (HTML articles, as a PhoneGap server serves them: rootPath is the server path of the
 *            article's folder, which holds its index.html)
 * Entity requests answer the Content-Type the Accept named (406 for another type's) and the
 * x-dps-edgeauth-token / -expires-at (epoch seconds) / -scope headers; scope "contents" for a
 * free article, else "metadata".
 */
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {

	/** Used only when no port is given and application_settings.xml can't be read. */
	public static final int FALLBACK_PORT = 8765;
	public static final String SETTINGS_FILE = "src/main/res/raw/application_settings.xml";
	public static final String DEFAULT_CONTENT_DIR = "stubs/contentserver/content";

	/** The Accept/Content-Type of each entity type, as the client names them (VersionedEntityMimeTypes). */
	static final Map<String, String> MIME_TYPES = new HashMap<>();
	static {
		MIME_TYPES.put("publication", "application/vnd.adobe.publication+json; version=1");
		MIME_TYPES.put("view", "application/vnd.adobe.view+json; version=2");
		MIME_TYPES.put("elements", "application/vnd.adobe.viewelements+json; version=2");
		MIME_TYPES.put("layout", "application/vnd.adobe.layout+json; version=1");
		MIME_TYPES.put("article", "application/vnd.adobe.article+json; version=2");
		MIME_TYPES.put("productIds", "application/vnd.adobe.productids+json; version=1");
		MIME_TYPES.put("banner", "application/vnd.adobe.banner+json; version=1");
		MIME_TYPES.put("dynamicbanner", "application/vnd.adobe.dynamicbanner+json; version=1");
		MIME_TYPES.put("cardtemplate", "application/vnd.adobe.cardtemplate+json; version=1");
		MIME_TYPES.put("search", "application/vnd.adobe.search+json; version=2");
		MIME_TYPES.put("searchElements", "application/vnd.adobe.searchelements+json; version=2");
	}

	/** Lifetime of the edge-auth tokens this server hands out. */
	static final long TOKEN_LIFETIME_SECONDS = 3600;
	static final int DEFAULT_PAGE_SIZE = 4;
	static final String SCOPE_CONTENTS = "contents";
	static final String SCOPE_METADATA = "metadata";

	// JSON keys, as utils/EntityDeliveryServiceParser reads them
	static final String KEY_ENTITY_TYPE = "entityType";
	static final String KEY_LINKS = "_links";
	static final String KEY_EMBEDDED = "_embedded";
	static final String KEY_ELEMENTS = "elements";
	static final String KEY_ACCESS_STATE = "accessState";
	static final String KEY_PRODUCT_IDS = "productIds";

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

	private final HttpServer _server;
	private final ExecutorService _executor;
	private final File _content;
	private final String _baseUrl;
	private final Signer _signer;
	private final EntitlementEndpoint _entitlement;
	private final List<String> _loggedEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<Map<String, String>> _pushRegistrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private ContentServer(int port, File contentDir) throws IOException {
		if (!contentDir.isDirectory())
			throw new IOException("No content folder at " + contentDir.getAbsolutePath());
		_content = contentDir.getCanonicalFile();
		_signer = new Signer(EntitlementEndpoint.readProperties(new File(_content, "entitlement/service.properties")));
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		_baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
		_entitlement = new EntitlementEndpoint(this, new File(_content, "entitlement"), _signer);
		_server.createContext("/", this::handle);
		_executor = Executors.newFixedThreadPool(8);
		_server.setExecutor(_executor);
		_server.start();
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port) serving contentDir. */
	public static ContentServer start(int port, File contentDir) throws IOException {
		return new ContentServer(port, contentDir);
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT */
	public String getBaseUrl() {
		return _baseUrl;
	}

	/** The query string of each client event received, decoded, oldest first. */
	public List<String> getLoggedEvents() {
		synchronized (_loggedEvents) {
			return new ArrayList<>(_loggedEvents);
		}
	}

	/** The form fields of each push registration received. */
	public List<Map<String, String>> getPushRegistrations() {
		synchronized (_pushRegistrations) {
			return new ArrayList<>(_pushRegistrations);
		}
	}

	File getContentDir() {
		return _content;
	}

	public static void main(String[] args) throws IOException {
		Integer port = null;
		File content = new File(DEFAULT_CONTENT_DIR);
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i]) && i + 1 < args.length)
				port = Integer.valueOf(args[++i]);
			else if ("--content".equals(args[i]) && i + 1 < args.length)
				content = new File(args[++i]);
			else {
				System.err.println("usage: ContentServer [--port N] [--content DIR]");
				System.exit(2);
			}
		}
		if (port == null)
			port = portFromSettings(new File(SETTINGS_FILE));
		ContentServer server = start(port, content);
		System.out.println("Content server on " + server.getBaseUrl() + " serving " + server.getContentDir()
				+ "\n  configuration service: " + server.getBaseUrl() + "/config");
	}

	/** The port of Endpoints/ConfigurationService in the app's settings file, or FALLBACK_PORT. */
	public static int portFromSettings(File settingsXml) {
		try {
			String xml = new String(Files.readAllBytes(settingsXml.toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<ConfigurationService>\\s*([^<\\s]+)\\s*</ConfigurationService>").matcher(xml);
			if (m.find()) {
				int port = URI.create(m.group(1)).getPort();
				if (port > 0)
					return port;
			}
		} catch (IOException | IllegalArgumentException e) {
			System.err.println("Can't read the port from " + settingsXml + ": " + e);
		}
		return FALLBACK_PORT;
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	private void handle(HttpExchange ex) throws IOException {
		int status = 500;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String[] parts = splitPath(path);
			if (parts.length == 0) {
				status = sendText(ex, 404, "text/plain", "content server: nothing at /");
			} else if ("config".equals(parts[0])) {
				status = handleConfig(ex, parts, query);
			} else if ("edge".equals(parts[0])) {
				status = handleEdge(ex, Arrays.copyOfRange(parts, 1, parts.length), query);
			} else if ("entitlement".equals(parts[0])) {
				status = _entitlement.handle(ex, Arrays.copyOfRange(parts, 1, parts.length), query);
			} else if ("amas".equals(parts[0])) {
				status = handleAmas(ex, parts);
			} else if ("logging".equals(parts[0])) {
				status = handleLogging(ex, parts);
			} else if ("push".equals(parts[0])) {
				status = handlePush(ex, parts);
			} else if (parts.length == 1 && "articles.json".equals(parts[0])) {
				status = handleArticlesJson(ex);
			} else {
				status = sendText(ex, 404, "text/plain", "not found");
			}
		} catch (HttpError e) {
			status = sendText(ex, e.status, "text/plain", e.getMessage());
		} catch (RuntimeException | IOException e) {
			// Once the status line is out (e.g. the client hung up during the body) nothing more can be sent.
			if (ex.getResponseCode() == -1) {
				e.printStackTrace();
				status = sendText(ex, 500, "text/plain", String.valueOf(e));
			}
		} finally {
			System.out.println("[content server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
					+ (ex.getResponseCode() != -1 ? ex.getResponseCode() : status));
			ex.close();
		}
	}

	static final class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Configuration service

	private int handleConfig(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
		requireMethod(ex, "GET");
		if (parts.length != 2 || !"1".equals(parts[1]))
			throw new HttpError(404, "unknown configuration version");
		if (!"viewer".equals(query.get("role")))
			throw new HttpError(400, "role=viewer expected");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n  <endpoints>\n"
				+ "    <edge>" + _baseUrl + "/edge</edge>\n"
				+ "    <preview_edge>" + _baseUrl + "/edge</preview_edge>\n"
				+ "    <entitlement>" + _baseUrl + "/entitlement</entitlement>\n"
				+ "    <logging>" + _baseUrl + "/logging</logging>\n"
				+ "    <amas>" + _baseUrl + "/amas</amas>\n"
				+ "  </endpoints>\n</result>\n";
		return sendText(ex, 200, "application/xml", xml);
	}

	// ---------------------------------------------------------------------------------------------
	// Delivery edge: BASE/edge/publication/{pub}/...

	private int handleEdge(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
		requireMethod(ex, "GET", "HEAD");
		if (parts.length < 2 || !"publication".equals(parts[0]))
			throw new HttpError(404, "not found");
		Publication pub = publication(parts[1]);
		String[] rest = Arrays.copyOfRange(parts, 2, parts.length);
		if (rest.length == 0)
			return pub.serveEntity(ex, "publication", null, query);
		String type = rest[0].toLowerCase(Locale.ROOT);
		if (rest.length == 1 && "logo".equals(type))
			return pub.serveLogo(ex);
		if ("images".equals(type))
			return pub.serveFile(ex, rest, false);
		if ("search".equals(type))
			return pub.serveSearch(ex, rest, query);
		if (rest.length == 2 && MIME_TYPES.containsKey(type) && !"publication".equals(type))
			return pub.serveEntity(ex, type, entityName(rest[1]), query);
		if (rest.length >= 3 && "view".equals(type) && "elements".equals(rest[2]))
			return pub.serveElementsPage(ex, entityName(rest[1]), Arrays.copyOfRange(rest, 3, rest.length), query);
		if (rest.length == 3 && "article".equals(type) && "productids".equals(rest[2].toLowerCase(Locale.ROOT)))
			return pub.serveProductIds(ex, entityName(rest[1]));
		if (rest.length >= 4 && ("article".equals(type) || "dynamicbanner".equals(type)) && "contents".equals(rest[2]))
			return pub.serveFile(ex, rest, true);
		throw new HttpError(404, "not found");
	}

	/** "name;version=3" names the entity "name": this server keeps one version of each. */
	private static String entityName(String segment) {
		int semi = segment.indexOf(';');
		return semi >= 0 ? segment.substring(0, semi) : segment;
	}

	/** The publication folder content/{id}/ (it holds publication.json). */
	Publication publication(String id) {
		checkName(id);
		File folder = new File(_content, id);
		if (!new File(folder, "publication.json").isFile())
			throw new HttpError(404, "no publication " + id);
		return new Publication(id, folder);
	}

	/** One publication's folder: publication.json, logo.png, images/, and a folder per entity type. */
	final class Publication {
		final String id;
		final File folder;

		Publication(String id, File folder) {
			this.id = id;
			this.folder = folder;
		}

		String href(String path) {
			return "/publication/" + id + path;
		}

		int serveEntity(HttpExchange ex, String type, String name, Map<String, String> query) throws IOException {
			Map<String, Object> entity = readEntity(type, name);
			if (entity == null)
				throw new HttpError(404, type + " " + name + " not found");
			String contentType = negotiate(ex, type);
			String subject = id + "/" + type + "/" + (name == null ? id : name);
			String scope = SCOPE_METADATA;
			if ("article".equals(type) ? mayReadContents(ex, entity) : checkCredentials(ex))
				scope = "article".equals(type) ? SCOPE_CONTENTS : SCOPE_METADATA;
			if ("view".equals(type) && "all".equals(query.get("embed")))
				embed(entity, readElementRefs(name), href("/view/" + name + "/elements?pageSize=" + DEFAULT_PAGE_SIZE + "&page="));
			addEdgeAuthHeaders(ex, scope, subject);
			return sendText(ex, 200, contentType, Json.write(entity));
		}

		/** embed=all: the first elements page, the layout (its card templates embedded in it) and the card templates under "_embedded". */
		@SuppressWarnings("unchecked")
		private void embed(Map<String, Object> view, List<String> refs, String pageHref) throws IOException {
			Map<String, Object> embedded = new LinkedHashMap<>();
			embedded.put(KEY_ELEMENTS, Json.parse(elementsPage(refs, 1, DEFAULT_PAGE_SIZE, pageHref)));
			String layoutName = linkedName(view, "layout");
			Map<String, Object> layout = layoutName == null ? null : readEntity("layout", layoutName);
			if (layout != null) {
				List<Object> templates = new ArrayList<>();
				Object links = ((Map<String, Object>) layout.getOrDefault(KEY_LINKS, new HashMap<>())).get("cardTemplates");
				if (links instanceof List) {
					for (Object link : (List<Object>) links) {
						Object templateName = link instanceof Map ? ((Map<String, Object>) link).get("entityName") : null;
						Map<String, Object> template = templateName == null ? null : readEntity("cardtemplate", templateName.toString());
						if (template != null)
							templates.add(template);
					}
				}
				Map<String, Object> layoutEmbedded = new LinkedHashMap<>();
				layoutEmbedded.put("cardTemplates", templates);
				layout.put(KEY_EMBEDDED, layoutEmbedded);
				embedded.put("layout", layout);
				embedded.put("cardTemplates", templates);
			}
			view.put(KEY_EMBEDDED, embedded);
		}

		int serveProductIds(HttpExchange ex, String name) throws IOException {
			Map<String, Object> article = readEntity("article", name);
			if (article == null)
				throw new HttpError(404, "article " + name + " not found");
			String contentType = negotiate(ex, "productIds");
			checkCredentials(ex);
			Map<String, Object> body = new LinkedHashMap<>();
			body.put(KEY_PRODUCT_IDS, productIds(article));
			return sendText(ex, 200, contentType, Json.write(body));
		}

		/** elements?page=N[&pageSize=M], or elements/{type}/{name}: the page holding that element. */
		int serveElementsPage(HttpExchange ex, String name, String[] find, Map<String, String> query) throws IOException {
			if (readEntity("view", name) == null)
				throw new HttpError(404, "view " + name + " not found");
			String contentType = negotiate(ex, "elements");
			checkCredentials(ex);
			List<String> refs = readElementRefs(name);
			int pageSize = intParam(query, "pageSize", DEFAULT_PAGE_SIZE);
			int page = intParam(query, "page", 1);
			if (find.length == 2) {
				int index = indexOfRef(refs, find[0].toLowerCase(Locale.ROOT) + "/" + find[1]);
				if (index < 0)
					throw new HttpError(404, find[0] + "/" + find[1] + " is not in view " + name);
				page = index / pageSize + 1;
			} else if (find.length != 0) {
				throw new HttpError(404, "not found");
			}
			addEdgeAuthHeaders(ex, SCOPE_METADATA, id + "/view/" + name);
			return sendText(ex, 200, contentType, elementsPage(refs, page, pageSize,
					href("/view/" + name + "/elements?pageSize=" + pageSize + "&page=")));
		}

		/** search?q=... is a search collection; search/elements?q=...&page=N its pages. */
		int serveSearch(HttpExchange ex, String[] rest, Map<String, String> query) throws IOException {
			String q = query.get("q");
			if (q == null)
				throw new HttpError(400, "q expected");
			String encoded = URLEncoder.encode(q, "UTF-8");
			checkCredentials(ex);
			if (rest.length == 1) {
				String contentType = negotiate(ex, "search");
				Map<String, Object> view = new LinkedHashMap<>();
				view.put(KEY_ENTITY_TYPE, "view");
				view.put("entityId", "urn:" + id + ":view:search");
				view.put("entityName", "search");
				view.put("title", q);
				view.put("searchKeyword", q);
				Map<String, Object> links = new LinkedHashMap<>();
				links.put("self", link(href("/search?q=" + encoded)));
				links.put(KEY_ELEMENTS, link(href("/search/elements?q=" + encoded + "&page=1")));
				view.put(KEY_LINKS, links);
				String layout = readSearchLayout();
				if (layout != null) {
					// Versioned, as the views' own layout links are.
					Object version = readEntity("layout", layout).get("version");
					Map<String, Object> layoutLink = link(href("/layout/" + layout + ";version=" + version));
					layoutLink.put("entityId", "urn:" + id + ":layout:" + layout);
					layoutLink.put("entityName", layout);
					layoutLink.put("version", version);
					links.put("layout", layoutLink);
				}
				// embed=all, as the app asks: a new search collection takes its layout from it.
				if ("all".equals(query.get("embed")))
					embed(view, searchRefs(q), href("/search/elements?q=" + encoded + "&pageSize=" + DEFAULT_PAGE_SIZE + "&page="));
				addEdgeAuthHeaders(ex, SCOPE_METADATA, id + "/search");
				return sendText(ex, 200, contentType, Json.write(view));
			}
			if (rest.length == 2 && "elements".equals(rest[1])) {
				// The client asks for a search's first page through the view's elements link as view
				// elements (CollectionDependencyHelper), and for the pages after it as search elements
				// (PagedChunk.loadMore): either type is answered.
				String contentType;
				try {
					contentType = negotiate(ex, "searchElements");
				} catch (HttpError e) {
					contentType = negotiate(ex, "elements");
				}
				int pageSize = intParam(query, "pageSize", DEFAULT_PAGE_SIZE);
				addEdgeAuthHeaders(ex, SCOPE_METADATA, id + "/search");
				return sendText(ex, 200, contentType, elementsPage(searchRefs(q), intParam(query, "page", 1), pageSize,
						href("/search/elements?q=" + encoded + "&pageSize=" + pageSize + "&page=")));
			}
			throw new HttpError(404, "not found");
		}

		/** The search results, each shown with the first card template of the search layout (the app needs one on every element). */
		private List<String> searchRefs(String q) throws IOException {
			List<String> found = search(q);
			String template = searchCardTemplate();
			if (template != null)
				found.replaceAll(ref -> ref + " " + template);
			return found;
		}

		/** The name of the first card template of the search layout, if any. */
		@SuppressWarnings("unchecked")
		private String searchCardTemplate() throws IOException {
			String layout = readSearchLayout();
			Map<String, Object> entity = layout == null ? null : readEntity("layout", layout);
			Object links = entity == null ? null : entity.get(KEY_LINKS);
			Object templates = links instanceof Map ? ((Map<String, Object>) links).get("cardTemplates") : null;
			Object first = templates instanceof List && !((List<Object>) templates).isEmpty() ? ((List<Object>) templates).get(0) : null;
			Object name = first instanceof Map ? ((Map<String, Object>) first).get("entityName") : null;
			return name == null ? null : name.toString();
		}

		/** The layout a search collection uses: that of the top-level view named in search.layout, if any. */
		private String readSearchLayout() throws IOException {
			File f = new File(folder, "search.layout");
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
		}

		private String elementsPage(List<String> refs, int page, int pageSize, String pageHref) throws IOException {
			int from = (page - 1) * pageSize;
			if (page < 1 || pageSize < 1 || (from >= refs.size() && page != 1))
				throw new HttpError(404, "no page " + page);
			List<Object> elements = new ArrayList<>();
			int index = from;
			for (String line : refs.subList(from, Math.min(refs.size(), from + pageSize))) {
				String[] words = line.split("\\s+");
				String[] typeName = words[0].split("/", 2);
				Map<String, Object> element = readEntity(typeName[0], typeName[1]);
				if (element == null)
					throw new IOException("element " + words[0] + " has no entity file");
				if (words.length > 1)
					addCardTemplateLink(element, words[1]);
				// A view listed as an element comes without its own elements and layout: a shell,
				// which the app refreshes when it opens it.
				if ("view".equals(typeName[0]))
					element.put("isShell", Boolean.TRUE);
				// The app places a page among those it has by its elements' sort values, which
				// compare as strings: zero-padded, they order as the view's list does.
				element.put("sortValue", String.format(Locale.ROOT, "%08d", index++));
				elements.add(element);
			}
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("totalNumberOfItems", (long) refs.size());
			body.put(KEY_ELEMENTS, elements);
			Map<String, Object> links = new LinkedHashMap<>();
			links.put("self", link(pageHref + page));
			if (from + pageSize < refs.size())
				links.put("next", link(pageHref + (page + 1)));
			if (page > 1)
				links.put("prev", link(pageHref + (page - 1)));
			body.put(KEY_LINKS, links);
			return Json.write(body);
		}

		@SuppressWarnings("unchecked")
		private void addCardTemplateLink(Map<String, Object> element, String template) {
			Map<String, Object> links = (Map<String, Object>) element.get(KEY_LINKS);
			if (links == null) {
				links = new LinkedHashMap<>();
				element.put(KEY_LINKS, links);
			}
			Map<String, Object> link = link(href("/cardTemplate/" + template));
			link.put("entityId", "urn:" + id + ":cardTemplate:" + template);
			link.put("entityName", template);
			links.put("cardTemplate", link);
		}

		/** Element lines of a view ("type/name [cardTemplate]"), one a line in view/NAME.elements. */
		List<String> readElementRefs(String viewName) throws IOException {
			File file = new File(folder, "view/" + viewName + ".elements");
			List<String> refs = new ArrayList<>();
			if (!file.isFile())
				return refs;
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#"))
					refs.add(line);
			}
			return refs;
		}

		private int indexOfRef(List<String> refs, String ref) {
			for (int i = 0; i < refs.size(); i++)
				if (refs.get(i).split("\\s+")[0].toLowerCase(Locale.ROOT).equals(ref.toLowerCase(Locale.ROOT)))
					return i;
			return -1;
		}

		/** Articles and views whose text fields hold every word of q (ignoring case), as "type/name". */
		List<String> search(String q) throws IOException {
			String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
			List<String> found = new ArrayList<>();
			if (words.length == 0 || words[0].isEmpty())
				return found;
			for (String type : new String[] {"article", "view"}) {
				File[] files = new File(folder, type).listFiles();
				if (files == null)
					continue;
				Arrays.sort(files);
				for (File f : files) {
					if (!f.isFile() || !f.getName().endsWith(".json"))
						continue;
					String name = f.getName().substring(0, f.getName().length() - 5);
					Map<String, Object> entity = readEntity(type, name);
					if (Boolean.TRUE.equals(entity.get("hideFromBrowsePage")))
						continue;
					StringBuilder text = new StringBuilder();
					collectText(entity, text);
					String haystack = text.toString().toLowerCase(Locale.ROOT);
					boolean all = true;
					for (String w : words)
						all &= haystack.contains(w);
					if (all)
						found.add(type + "/" + name);
				}
			}
			return found;
		}

		int serveLogo(HttpExchange ex) throws IOException {
			if (!new File(folder, "images/logo.png").isFile())
				throw new HttpError(404, "no logo");
			String token = _signer.edgeToken(SCOPE_METADATA, id + "/publication/" + id, nowSeconds() + TOKEN_LIFETIME_SECONDS);
			ex.getResponseHeaders().set("Location", _baseUrl + "/edge" + href("/images/logo.png") + "?edgeAuthToken=" + URLEncoder.encode(token, "UTF-8"));
			return sendText(ex, 302, "text/plain", "");
		}

		/**
		 * images/... (and logo.png) from the publication folder, or {article|dynamicbanner}/NAME/contents/...
		 * from that entity's folder; a manifest.xml is made from the folder when it has none.
		 * A protected article's contents are refused.
		 */
		int serveFile(HttpExchange ex, String[] rest, boolean entityContents) throws IOException {
			for (String p : rest)
				if (p.equals("..") || p.equals(".") || p.isEmpty() || p.startsWith("."))
					throw new HttpError(404, "not found");
			File file;
			if (entityContents) {
				String type = rest[0].toLowerCase(Locale.ROOT);
				String name = entityName(rest[1]);
				Map<String, Object> entity = readEntity(type, name);
				if (entity == null)
					throw new HttpError(404, "no " + type + " " + name);
				if ("article".equals(type) && isProtected(entity))
					throw new HttpError(403, "article " + name + " is protected");
				File entityFolder = new File(folder, type + "/" + name);
				String relative = String.join("/", Arrays.copyOfRange(rest, 3, rest.length));
				file = new File(entityFolder, relative);
				if ("manifest.xml".equals(relative) && !file.isFile()) {
					if (!entityFolder.isDirectory())
						throw new HttpError(404, "no content folder");
					return sendBytes(ex, 200, "application/xml", Manifest.build(entityFolder).getBytes(StandardCharsets.UTF_8));
				}
				// the shared-resources manifest under the entity's contentUrl: none shared
				if ("manifest.json".equals(relative) && !file.isFile() && entityFolder.isDirectory())
					return sendBytes(ex, 200, "application/json", ("{\"version\":\"" + Manifest.FORMAT_VERSION
							+ "\",\"targetViewer\":\"" + Manifest.TARGET_VIEWER + "\",\"_links\":{\"resources\":[]}}").getBytes(StandardCharsets.UTF_8));
			} else {
				file = new File(folder, String.join("/", rest));
			}
			if (!file.isFile())
				throw new HttpError(404, "not found");
			return sendBytes(ex, 200, Manifest.mimeType(file.getName()), Files.readAllBytes(file.toPath()));
		}

		/** The entity file parsed, or null when there is none (type "publication": publication.json). */
		@SuppressWarnings("unchecked")
		Map<String, Object> readEntity(String type, String name) throws IOException {
			String text = readEntityText(type, name);
			return text == null ? null : (Map<String, Object>) Json.parse(text);
		}

		/** The entity file's text with ${server} replaced, or null when there is none. */
		String readEntityText(String type, String name) throws IOException {
			type = type.toLowerCase(Locale.ROOT);
			checkName(type);
			File file;
			if ("publication".equals(type)) {
				file = new File(folder, "publication.json");
			} else {
				checkName(name);
				file = new File(folder, type + "/" + name + ".json");
			}
			if (!file.isFile())
				return null;
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${server}", _baseUrl);
		}
	}

	@SuppressWarnings("unchecked")
	private static String linkedName(Map<String, Object> entity, String linkName) {
		Object links = entity.get(KEY_LINKS);
		Object link = links instanceof Map ? ((Map<String, Object>) links).get(linkName) : null;
		Object name = link instanceof Map ? ((Map<String, Object>) link).get("entityName") : null;
		return name == null ? null : name.toString();
	}

	static Map<String, Object> link(String href) {
		Map<String, Object> link = new LinkedHashMap<>();
		link.put("href", href);
		return link;
	}

	@SuppressWarnings("unchecked")
	private static void collectText(Object value, StringBuilder sb) {
		if (value instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!e.getKey().startsWith("_") && !e.getKey().startsWith("entity"))
					collectText(e.getValue(), sb);
			}
		} else if (value instanceof List) {
			for (Object o : (List<Object>) value)
				collectText(o, sb);
		} else if (value instanceof String) {
			sb.append(' ').append(value);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Edge authentication

	/** The Accept the client named, when it is this entity type's; 406 when it names another type. */
	private static String negotiate(HttpExchange ex, String type) {
		String expected = MIME_TYPES.get(type);
		String accept = ex.getRequestHeaders().getFirst("Accept");
		if (accept == null || accept.trim().equals("*/*"))
			return expected;
		if (!accept.trim().equalsIgnoreCase(expected))
			throw new HttpError(406, "this is " + expected + ", not " + accept);
		return accept.trim();
	}

	private void addEdgeAuthHeaders(HttpExchange ex, String scope, String subject) {
		long expires = nowSeconds() + TOKEN_LIFETIME_SECONDS;
		Headers h = ex.getResponseHeaders();
		h.set("x-dps-edgeauth-token", _signer.edgeToken(scope, subject, expires));
		h.set("x-dps-edgeauth-expires-at", Long.toString(expires));
		h.set("x-dps-edgeauth-scope", scope);
	}

	/**
	 * Metadata is public, but credentials that are sent must be good: a bad or expired edge-auth
	 * token or project ticket signature is answered 401, so the client fetches new ones.
	 */
	private boolean checkCredentials(HttpExchange ex) {
		String token = ex.getRequestHeaders().getFirst("x-dps-edgeauth-token");
		if (token != null) {
			if (_signer.checkEdgeToken(token) == null)
				throw new HttpError(401, "edge-auth token not valid");
		} else if (_entitlement.sentTicket(ex) && !_entitlement.goodTicket(ex)) {
			throw new HttpError(401, "entitlement signature not valid");
		}
		return true;
	}

	/** An article's contents may be read only when it is free: the entitlement service entitles nothing. */
	private boolean mayReadContents(HttpExchange ex, Map<String, Object> article) {
		checkCredentials(ex);
		return !isProtected(article);
	}

	static boolean isProtected(Map<String, Object> entity) {
		Object state = entity.get(KEY_ACCESS_STATE);
		return state != null && !"free".equalsIgnoreCase(String.valueOf(state));
	}

	@SuppressWarnings("unchecked")
	static List<Object> productIds(Map<String, Object> entity) {
		Object ids = entity.get(KEY_PRODUCT_IDS);
		return ids instanceof List ? (List<Object>) ids : new ArrayList<Object>();
	}

	private static void checkName(String name) {
		if (name == null || !NAME.matcher(name).matches() || name.startsWith("."))
			throw new HttpError(404, "not found");
	}

	/** The publication folders: content/{id}/ holding publication.json. */
	List<Publication> publications() {
		List<Publication> list = new ArrayList<>();
		File[] dirs = _content.listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File d : dirs)
				if (new File(d, "publication.json").isFile() && NAME.matcher(d.getName()).matches())
					list.add(new Publication(d.getName(), d));
		}
		return list;
	}

	// ---------------------------------------------------------------------------------------------
	// Accounts, logging, push, side-loading

	private int handleAmas(HttpExchange ex, String[] parts) throws IOException {
		requireMethod(ex, "GET");
		if (parts.length != 2 || !"permissions".equals(parts[1]))
			throw new HttpError(404, "not found");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty() || auth.substring(7).trim().equals("null"))
			throw new HttpError(401, "sign in first");
		File file = new File(_content, "accounts/permissions.json");
		if (!file.isFile())
			throw new HttpError(404, "no accounts");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${server}", _baseUrl);
		return sendText(ex, 200, "application/json", text);
	}

	private int handleLogging(HttpExchange ex, String[] parts) throws IOException {
		requireMethod(ex, "GET", "POST");
		if (parts.length != 2 || !"logClientEvent".equals(parts[1]))
			throw new HttpError(404, "not found");
		String query = ex.getRequestURI().getRawQuery();
		String event = query == null ? "" : URLDecoder.decode(query, "UTF-8");
		_loggedEvents.add(event);
		System.out.println("[content server] client event: " + event);
		return sendText(ex, 200, "text/plain", "OK");
	}

	private int handlePush(HttpExchange ex, String[] parts) throws IOException {
		requireMethod(ex, "POST");
		if (parts.length != 2 || !"register".equals(parts[1]))
			throw new HttpError(404, "not found");
		Map<String, String> form = parseQuery(new String(readBody(ex), StandardCharsets.UTF_8));
		if (form.get("deviceToken") == null || form.get("deviceToken").isEmpty())
			throw new HttpError(400, "deviceToken expected");
		_pushRegistrations.add(form);
		System.out.println("[content server] push registration: " + form);
		return sendText(ex, 200, "text/plain", "OK");
	}

	private int handleArticlesJson(HttpExchange ex) throws IOException {
		requireMethod(ex, "GET");
		List<Object> list = new ArrayList<>();
		for (Publication pub : publications()) {
			File[] files = new File(pub.folder, "article").listFiles();
			if (files == null)
				continue;
			Arrays.sort(files);
			for (File f : files) {
				if (!f.getName().endsWith(".json"))
					continue;
				String name = f.getName().substring(0, f.getName().length() - 5);
				Map<String, Object> article = pub.readEntity("article", name);
				File folder = new File(pub.folder, "article/" + name);
				// Side-loading skips entitlement, so protected articles are not offered; a PhoneGap
				// server serves HTML articles only.
				if (!new File(folder, "index.html").isFile() || isProtected(article))
					continue;
				Map<String, Object> metadata = new LinkedHashMap<>();
				metadata.put("entityName", name);
				for (String key : new String[] {"title", "shortTitle", "abstract", "shortAbstract", "author", "department", "category", "version", "accessState"}) {
					Object v = article.get(key);
					if (v instanceof String)
						metadata.put(key, v);
				}
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("id", name);
				item.put("type", "article");
				item.put("rootPath", "/edge" + pub.href("/article/" + name + "/contents"));
				item.put("metadata", metadata);
				list.add(item);
			}
		}
		return sendText(ex, 200, "application/json", Json.write(list));
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP helpers

	static void requireMethod(HttpExchange ex, String... methods) {
		for (String m : methods)
			if (m.equals(ex.getRequestMethod()))
				return;
		throw new HttpError(405, "method " + ex.getRequestMethod() + " not allowed");
	}

	static int sendText(HttpExchange ex, int status, String contentType, String body) throws IOException {
		return sendBytes(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a response; for HEAD only the headers (Content-Length still gives the size). */
	static int sendBytes(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", contentType);
		h.set("Date", httpDate(System.currentTimeMillis()));
		if ("HEAD".equals(ex.getRequestMethod())) {
			h.set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(status, -1);
		} else if (body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		return status;
	}

	static String httpDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	static long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	static byte[] readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String k = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
				String v = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
				map.put(k, v);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				throw new HttpError(400, "bad query");
			}
		}
		return map;
	}

	private static int intParam(Map<String, String> query, String key, int fallback) {
		String v = query.get(key);
		if (v == null)
			return fallback;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new HttpError(400, key + " must be a number");
		}
	}

	private static String[] splitPath(String rawPath) throws UnsupportedEncodingException {
		List<String> parts = new ArrayList<>();
		for (String p : rawPath.split("/"))
			if (!p.isEmpty())
				parts.add(URLDecoder.decode(p, "UTF-8"));
		return parts.toArray(new String[0]);
	}

	static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
