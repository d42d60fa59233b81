/*
 * Part of the content server stand-in (see ContentServer): the entitlement service, answered in
 * the XML that the client's entitlement/EntitlementParser and DirectEntitlementParser read, for
 * the requests listed at the top of entitlement/EntitlementService (times there are milliseconds).
 * It works like a licence server: sign-in succeeds only for a user listed with the right password
 * in content/entitlement/users.properties (the example lists none, so every sign-in is refused),
 * and a product is entitled only when that file grants it to the signed-in user. Free content
 * needs no entitlement. Tickets and tokens are signed (see Signer) and checked by the edge.
 *
 * content/entitlement/service.properties: signingKey, signingKeyId, ticketDuration (seconds),
 *   metering.enabled/period/threshold, webSignIn.enabled (the integrator then names the sign-in
 *   page, E/webSignIn, as its authenticationUrl, so the app signs in in a web view).
 * content/entitlement/users.properties:   user.EMAIL = sha-256 hex of the password,
 *   entitlements.EMAIL = productId,productId...
 * content/entitlement/offers.properties:  offer.PRODUCT_ID = label|description|price|type
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EntitlementEndpoint {

	/** The request headers that carry an entitlement (or project) ticket to the edge. */
	static final String SIGNATURE_HEADER = "x-dps-signature";
	static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
	static final String TICKET_HEADER = "x-dps-ticket";

	/** What a good ticket says: who it was given to and which products it opens (empty for the project ticket). */
	static final class Ticket {
		final String projectId;
		final String subscriber;
		final Set<String> productIds;

		Ticket(String projectId, String subscriber, Set<String> productIds) {
			this.projectId = projectId;
			this.subscriber = subscriber;
			this.productIds = productIds;
		}
	}

	private final ContentServer _server;
	private final File _folder;
	private final Signer _signer;

	EntitlementEndpoint(ContentServer server, File folder, Signer signer) {
		_server = server;
		_folder = folder;
		_signer = signer;
	}

	static Properties readProperties(File file) throws IOException {
		Properties p = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		return p;
	}

	private Properties settings() throws IOException {
		return readProperties(new File(_folder, "service.properties"));
	}

	/** Whether service.properties turns metering on (metered articles may then be previewed). */
	boolean isMeteringEnabled() {
		try {
			return Boolean.parseBoolean(settings().getProperty("metering.enabled", "false"));
		} catch (IOException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------

	int handle(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
		if (parts.length == 0)
			throw new ContentServer.HttpError(404, "not found");
		String op = parts[parts.length - 1].toLowerCase(Locale.ROOT);
		byte[] body = ContentServer.readBody(ex);
		String authToken = authToken(ex, query, body);
		List<String> productIds = productIdsOf(ex.getRequestURI().getRawQuery());
		switch (op) {
			case "signinwithcredentials":
				return signIn(ex, new String(body, StandardCharsets.UTF_8));
			case "websignin":
				return webSignIn(ex, query, new String(body, StandardCharsets.UTF_8));
			case "renewauthtoken":
				return renew(ex, authToken);
			case "signout":
				return result(ex, 200, null, "");
			case "projectinfo":
				return projectInfo(ex, query);
			case "entitlements":
				return entitlements(ex, authToken, productIds);
			case "offers":
				return offers(ex, productIds);
			case "contentvisibility":
				return contentVisibility(ex, authToken, new String(body, StandardCharsets.UTF_8));
			case "registerarticleview":
				return registerArticleView(ex, query);
			case "subscriptions":
				return subscriptions(ex, authToken);
			case "receipts":
				// Store receipts can't be verified here, so a receipt entitles nothing.
				return result(ex, 403, "InvalidPurchase", "");
			default:
				throw new ContentServer.HttpError(404, "unknown entitlement request " + op);
		}
	}

	// Sign in ---------------------------------------------------------------------------------------

	private int signIn(HttpExchange ex, String body) throws IOException {
		ContentServer.requireMethod(ex, "POST");
		String email = xmlText(body, "emailAddress");
		if (!checkPassword(email, xmlText(body, "password"))) {
			System.out.println("[content server] sign-in refused for " + email);
			return result(ex, 401, "InvalidCredentials", "");
		}
		return result(ex, 200, null, "<authToken>" + xmlEscape(authTokenFor(email)) + "</authToken>");
	}

	/** Tokens of web sign-ins by device (uuid), handed out with that device's next project info. */
	private final Map<String, String> _webSignInTokens = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * The web sign-in page: GET shows a form; its POST checks the credentials as signIn does and
	 * redirects to the page's redirectUrl template ("aemm://auth{?errorCode,errorMessage,requestId}"),
	 * with errorCode and errorMessage when refused. A success keeps the token for the device.
	 */
	private int webSignIn(HttpExchange ex, Map<String, String> query, String body) throws IOException {
		ContentServer.requireMethod(ex, "GET", "POST");
		if ("GET".equals(ex.getRequestMethod())) {
			String html = "<!DOCTYPE html><html><head><title>Sign In</title></head><body>"
					+ "<form method=\"post\" action=\"webSignIn\">"
					+ "<input type=\"hidden\" name=\"uuid\" value=\"" + xmlEscape(query.get("uuid")) + "\">"
					+ "<input type=\"hidden\" name=\"redirectUrl\" value=\"" + xmlEscape(query.get("redirectUrl")) + "\">"
					+ "<input type=\"email\" name=\"emailAddress\"><input type=\"password\" name=\"password\">"
					+ "<button type=\"submit\">Sign In</button></form></body></html>";
			return ContentServer.sendText(ex, 200, "text/html; charset=utf-8", html);
		}
		Map<String, String> form = ContentServer.parseQuery(body);
		String email = form.get("emailAddress");
		String redirect = form.getOrDefault("redirectUrl", "");
		String base = redirect.replaceAll("\\{[^}]*\\}", "");
		String location;
		if (checkPassword(email, form.get("password"))) {
			_webSignInTokens.put(form.getOrDefault("uuid", ""), authTokenFor(email));
			location = base;
		} else {
			System.out.println("[content server] web sign-in refused for " + email);
			location = base + "?errorCode=InvalidCredentials&errorMessage="
					+ java.net.URLEncoder.encode("The user name or password is not correct.", "UTF-8");
		}
		ex.getResponseHeaders().set("Location", location);
		return ContentServer.sendText(ex, 302, "text/plain", "");
	}

	private boolean checkPassword(String email, String password) throws IOException {
		Properties users = readProperties(new File(_folder, "users.properties"));
		String expected = email == null ? null : users.getProperty("user." + email);
		return expected != null && password != null && MessageDigest.isEqual(expected.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
				sha256Hex(password).getBytes(StandardCharsets.UTF_8));
	}

	private int renew(HttpExchange ex, String authToken) throws IOException {
		String user = userOf(authToken);
		if (user == null)
			return result(ex, 401, "InvalidToken", "");
		return result(ex, 200, null, "<authToken>" + xmlEscape(authTokenFor(user)) + "</authToken>");
	}

	private String authTokenFor(String email) throws IOException {
		long expires = ContentServer.nowSeconds() + duration();
		return _signer.edgeToken("user", email, expires);
	}

	/** The signed-in user an auth token names, or null when it is missing, bad or expired. */
	private String userOf(String authToken) throws IOException {
		if (authToken == null || authToken.isEmpty())
			return null;
		String[] claims = _signer.checkEdgeToken(authToken);
		if (claims == null || !"user".equals(claims[0]))
			return null;
		// A user taken out of the list loses access at once.
		return readProperties(new File(_folder, "users.properties")).getProperty("user." + claims[1]) != null ? claims[1] : null;
	}

	// Project and entitlements -----------------------------------------------------------------------

	private int projectInfo(HttpExchange ex, Map<String, String> query) throws IOException {
		String projectId = query.getOrDefault("projectId", "");
		if (!new File(_server.getContentDir(), projectId + "/publication.json").isFile() || projectId.contains("/") || projectId.startsWith("."))
			return result(ex, 404, "ProjectConfiguration", "");
		long now = ContentServer.nowSeconds();
		long duration = duration();
		String ticket = ticket(projectId, "", Collections.<String>emptySet(), now + duration);
		String base = _server.getBaseUrl() + "/entitlement";
		StringBuilder sb = new StringBuilder();
		sb.append("<projectInfo accessTicket=\"").append(xmlEscape(ticket))
				.append("\" signature=\"").append(_signer.sign(ticket))
				.append("\" signingKeyId=\"").append(xmlEscape(_signer.keyId))
				.append("\" secureContentLevel=\"none\" timeStamp=\"").append(now * 1000)
				.append("\" duration=\"").append(duration * 1000).append("\">");
		sb.append("<integrators recommended=\"direct\"><integrator id=\"direct\" directEntitlementUrl=\"").append(base);
		if (Boolean.parseBoolean(settings().getProperty("webSignIn.enabled", "false")))
			sb.append("\" authenticationUrl=\"").append(xmlEscape(base + "/webSignIn?uuid={uuid}&bundleId={bundleId}&bundleVersion={bundleVersion}&redirectUrl={redirectUrl}"));
		sb.append("\" forgotPasswordUrl=\"\" createAccountUrl=\"\"/></integrators>");
		sb.append(meteringXml(query.get("uuid")));
		sb.append("</projectInfo>");
		String webToken = _webSignInTokens.remove(query.getOrDefault("uuid", ""));
		return result(ex, 200, null, (webToken != null ? "<authToken>" + xmlEscape(webToken) + "</authToken>" : "") + sb.toString());
	}

	private int entitlements(HttpExchange ex, String authToken, List<String> productIds) throws IOException {
		String user = userOf(authToken);
		Set<String> granted = new HashSet<>();
		if (user != null) {
			String list = readProperties(new File(_folder, "users.properties")).getProperty("entitlements." + user, "");
			for (String id : list.split(","))
				if (!id.trim().isEmpty())
					granted.add(id.trim());
		}
		long now = ContentServer.nowSeconds();
		long duration = duration();
		StringBuilder sb = new StringBuilder("<entitlements>");
		for (String productId : productIds) {
			if (!granted.contains(productId))
				continue;
			String ticket = ticket("", user, Collections.singleton(productId), now + duration);
			sb.append("<entitlement productId=\"").append(xmlEscape(productId))
					.append("\" accessTicket=\"").append(xmlEscape(ticket))
					.append("\" signature=\"").append(_signer.sign(ticket))
					.append("\" signingKeyId=\"").append(xmlEscape(_signer.keyId))
					.append("\" subscriberId=\"").append(xmlEscape(user))
					.append("\" subscriberType=\"user\" sources=\"direct\" timeStamp=\"").append(now * 1000)
					.append("\" duration=\"").append(duration * 1000).append("\"/>");
		}
		sb.append("</entitlements>");
		return result(ex, 200, null, sb.toString());
	}

	private int offers(HttpExchange ex, List<String> productIds) throws IOException {
		Properties offers = readProperties(new File(_folder, "offers.properties"));
		StringBuilder sb = new StringBuilder("<offers>");
		for (String key : new java.util.TreeSet<>(offers.stringPropertyNames())) {
			if (!key.startsWith("offer."))
				continue;
			String productId = key.substring(6);
			String[] f = (offers.getProperty(key) + "||||").split("\\|", -1);
			if (!productIds.isEmpty() && !productIds.contains(productId))
				continue;
			sb.append("<offer id=\"").append(xmlEscape(productId))
					.append("\" label=\"").append(xmlEscape(f[0]))
					.append("\" description=\"").append(xmlEscape(f[1]))
					.append("\" price=\"").append(xmlEscape(f[2]))
					.append("\" type=\"").append(xmlEscape(f[3]))
					.append("\" isFree=\"false\"/>");
		}
		sb.append("</offers>");
		return result(ex, 200, null, sb.toString());
	}

	/** Restricted items are visible only to a signed-in user entitled to the product each names. */
	private int contentVisibility(HttpExchange ex, String authToken, String body) throws IOException {
		String user = userOf(authToken);
		Set<String> granted = new HashSet<>();
		if (user != null)
			granted.addAll(Arrays.asList(readProperties(new File(_folder, "users.properties")).getProperty("entitlements." + user, "").split(",")));
		StringBuilder items = new StringBuilder();
		Matcher m = Pattern.compile("<item entityId=\"([^\"]*)\">([^<]*)</item>").matcher(body);
		while (m.find()) {
			boolean visible = granted.contains(xmlUnescape(m.group(2)).trim());
			items.append("<item entityId=\"").append(m.group(1)).append("\" visible=\"").append(visible).append("\"/>");
		}
		return result(ex, 200, null, "<contentVisibility hash=\"" + _signer.sign(body + "|" + user).substring(0, 16)
				+ "\" duration=\"" + duration() * 1000 + "\">" + items + "</contentVisibility>");
	}

	/** Counts a metered view of an article for the device (uuid); counting an article again is free. */
	private int registerArticleView(HttpExchange ex, Map<String, String> query) throws IOException {
		ContentServer.requireMethod(ex, "POST");
		String articleId = query.get("articleId");
		if (articleId == null || articleId.isEmpty())
			return result(ex, 400, "MissingArticleId", "");
		String uuid = query.getOrDefault("uuid", "");
		Properties s = settings();
		if (Boolean.parseBoolean(s.getProperty("metering.enabled", "false"))) {
			Set<String> consumed = consumed(uuid);
			synchronized (consumed) {
				int threshold = Integer.parseInt(s.getProperty("metering.threshold", "0"));
				if (!consumed.contains(articleId) && consumed.size() >= threshold)
					return result(ex, 403, "PreviewsDepleted", meteringXml(uuid));
				consumed.add(articleId);
			}
		}
		return result(ex, 200, null, meteringXml(uuid));
	}

	private final Map<String, Set<String>> _consumedPreviews = new java.util.concurrent.ConcurrentHashMap<>();

	private Set<String> consumed(String uuid) {
		return _consumedPreviews.computeIfAbsent(uuid == null ? "" : uuid, k -> new LinkedHashSet<String>());
	}

	private String meteringXml(String uuid) throws IOException {
		Properties s = settings();
		boolean enabled = Boolean.parseBoolean(s.getProperty("metering.enabled", "false"));
		if (!enabled)
			return "<metering enabled=\"false\"/>";
		int threshold = Integer.parseInt(s.getProperty("metering.threshold", "0"));
		Set<String> consumed = consumed(uuid);
		StringBuilder sb = new StringBuilder();
		synchronized (consumed) {
			sb.append("<metering enabled=\"true\" period=\"").append(xmlEscape(s.getProperty("metering.period", "month")))
					.append("\" threshold=\"").append(threshold).append("\" remainingPreviews=\"").append(Math.max(0, threshold - consumed.size()))
					.append("\" nextPeriodStart=\"0\">");
			for (String id : consumed)
				sb.append("<consumedPreview articleId=\"").append(xmlEscape(id)).append("\"/>");
		}
		return sb.append("</metering>").toString();
	}

	/** The signed-in user's subscription state as JSON text: {} when signed out. */
	private int subscriptions(HttpExchange ex, String authToken) throws IOException {
		String user = userOf(authToken);
		StringBuilder json = new StringBuilder("{");
		if (user != null) {
			List<Object> ids = new ArrayList<>();
			for (String id : readProperties(new File(_folder, "users.properties")).getProperty("entitlements." + user, "").split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
			Map<String, Object> state = new LinkedHashMap<>();
			state.put("subscriberId", user);
			state.put("productIds", ids);
			json = new StringBuilder(Json.write(state));
		} else {
			json.append('}');
		}
		return result(ex, 200, null, "<subscriptionState>" + xmlEscape(json.toString()) + "</subscriptionState>");
	}

	private long duration() throws IOException {
		return Long.parseLong(settings().getProperty("ticketDuration", "3600"));
	}

	// Tickets ----------------------------------------------------------------------------------------

	/** "v1|project|subscriber|product,product|expiresAt", signed by Signer. */
	private static String ticket(String projectId, String subscriber, Set<String> productIds, long expiresAt) {
		return "v1|" + projectId + "|" + subscriber + "|" + String.join(",", productIds) + "|" + expiresAt;
	}

	boolean sentTicket(HttpExchange ex) {
		return ex.getRequestHeaders().getFirst(TICKET_HEADER) != null || ex.getRequestHeaders().getFirst(SIGNATURE_HEADER) != null;
	}

	/** The ticket of the request's ticket headers when its signature is good and it hasn't expired, else null. */
	Ticket ticketFromRequest(HttpExchange ex) {
		String encoded = ex.getRequestHeaders().getFirst(TICKET_HEADER);
		String signature = ex.getRequestHeaders().getFirst(SIGNATURE_HEADER);
		String keyId = ex.getRequestHeaders().getFirst(SIGNING_KEY_ID_HEADER);
		if (encoded == null || signature == null || (keyId != null && !keyId.equals(_signer.keyId)))
			return null;
		String ticket;
		try {
			ticket = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		String[] f = ticket.split("\\|", -1);
		if (f.length != 5 || !"v1".equals(f[0]) || !_signer.verify(ticket, signature))
			return null;
		try {
			if (Long.parseLong(f[4]) <= ContentServer.nowSeconds())
				return null;
		} catch (NumberFormatException e) {
			return null;
		}
		Set<String> ids = new LinkedHashSet<>();
		for (String id : f[3].split(","))
			if (!id.isEmpty())
				ids.add(id);
		return new Ticket(f[1], f[2], ids);
	}

	// Helpers ----------------------------------------------------------------------------------------

	/** The auth token of a request: query authToken, an Authorization/x-dps-auth-token header, or <authToken> in the body. */
	private static String authToken(HttpExchange ex, Map<String, String> query, byte[] body) {
		String token = query.get("authToken");
		if (token == null)
			token = ex.getRequestHeaders().getFirst("x-dps-auth-token");
		if (token == null) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Bearer "))
				token = auth.substring(7).trim();
		}
		if (token == null)
			token = xmlText(new String(body, StandardCharsets.UTF_8), "authToken");
		return token;
	}

	/** Every productId= of the raw query (productIds=a,b too). */
	private static List<String> productIdsOf(String rawQuery) {
		List<String> ids = new ArrayList<>();
		if (rawQuery == null)
			return ids;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			String key = pair.substring(0, eq);
			if (!key.equals("productId") && !key.equals("productIds"))
				continue;
			Map<String, String> one = ContentServer.parseQuery(pair);
			for (String id : one.get(key).split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
		}
		return ids;
	}

	private static int result(HttpExchange ex, int code, String errorCode, String inner) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result httpResponseCode=\"" + code + "\""
				+ (errorCode != null ? " errorCode=\"" + errorCode + "\"" : "") + ">" + inner + "</result>\n";
		return ContentServer.sendText(ex, code, "application/xml", xml);
	}

	private static String xmlText(String xml, String element) {
		Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
		return m.find() ? xmlUnescape(m.group(1)) : null;
	}

	static String xmlEscape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String xmlUnescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static String sha256Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
