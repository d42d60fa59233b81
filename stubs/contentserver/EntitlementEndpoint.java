/*
 * Part of the content server stand-in (see ContentServer): the entitlement service, answered in
 * the XML that the client's entitlement/EntitlementParser and DirectEntitlementParser read, for
 * the requests listed at the top of entitlement/EntitlementService (times there are milliseconds).
 * It always refuses, whatever the content folder holds: every sign-in (native or on the web page)
 * and token renewal is refused, no product is entitled, no restricted item is visible, and when
 * metering is on no preview remains. Free content needs no entitlement. The project ticket and
 * the edge's tokens are signed (see Signer) and checked by the edge.
 *
 * content/entitlement/service.properties: signingKey, signingKeyId, ticketDuration (seconds),
 *   metering.enabled/period, webSignIn.enabled (the integrator then names the sign-in page,
 *   E/webSignIn, as its authenticationUrl, so the app signs in in a web view).
 * content/entitlement/offers.properties:  offer.PRODUCT_ID = label|description|price|type
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EntitlementEndpoint {

	/** The request headers that carry the project ticket to the edge. */
	static final String SIGNATURE_HEADER = "x-dps-signature";
	static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
	static final String TICKET_HEADER = "x-dps-ticket";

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

	// ---------------------------------------------------------------------------------------------

	int handle(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
		if (parts.length == 0)
			throw new ContentServer.HttpError(404, "not found");
		String op = parts[parts.length - 1].toLowerCase(Locale.ROOT);
		byte[] body = ContentServer.readBody(ex);
		switch (op) {
			case "signinwithcredentials":
				return signIn(ex, new String(body, StandardCharsets.UTF_8));
			case "websignin":
				return webSignIn(ex, query, new String(body, StandardCharsets.UTF_8));
			case "renewauthtoken":
				return result(ex, 401, "InvalidToken", "");
			case "signout":
				return result(ex, 200, null, "");
			case "projectinfo":
				return projectInfo(ex, query);
			case "entitlements":
				return result(ex, 200, null, "<entitlements/>");
			case "offers":
				return offers(ex, productIdsOf(ex.getRequestURI().getRawQuery()));
			case "contentvisibility":
				return contentVisibility(ex, new String(body, StandardCharsets.UTF_8));
			case "registerarticleview":
				return registerArticleView(ex, query);
			case "subscriptions":
				return result(ex, 200, null, "<subscriptionState>{}</subscriptionState>");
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
		System.out.println("[content server] sign-in refused for " + xmlText(body, "emailAddress"));
		return result(ex, 401, "InvalidCredentials", "");
	}

	/**
	 * The web sign-in page: GET shows a form; its POST is refused as signIn refuses, redirecting to
	 * the page's redirectUrl template ("aemm://auth{?errorCode,errorMessage,requestId}") with
	 * errorCode and errorMessage.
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
		System.out.println("[content server] web sign-in refused for " + form.get("emailAddress"));
		String base = form.getOrDefault("redirectUrl", "").replaceAll("\\{[^}]*\\}", "");
		ex.getResponseHeaders().set("Location", base + "?errorCode=InvalidCredentials&errorMessage="
				+ java.net.URLEncoder.encode("The user name or password is not correct.", "UTF-8"));
		return ContentServer.sendText(ex, 302, "text/plain", "");
	}

	// Project and entitlements -----------------------------------------------------------------------

	private int projectInfo(HttpExchange ex, Map<String, String> query) throws IOException {
		String projectId = query.getOrDefault("projectId", "");
		if (!new File(_server.getContentDir(), projectId + "/publication.json").isFile() || projectId.contains("/") || projectId.startsWith("."))
			return result(ex, 404, "ProjectConfiguration", "");
		long now = ContentServer.nowSeconds();
		long duration = duration();
		String ticket = ticket(projectId, now + duration);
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
		sb.append(meteringXml());
		sb.append("</projectInfo>");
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

	/** No restricted item is visible. */
	private int contentVisibility(HttpExchange ex, String body) throws IOException {
		StringBuilder items = new StringBuilder();
		Matcher m = Pattern.compile("<item entityId=\"([^\"]*)\">").matcher(body);
		while (m.find())
			items.append("<item entityId=\"").append(m.group(1)).append("\" visible=\"false\"/>");
		return result(ex, 200, null, "<contentVisibility hash=\"" + _signer.sign(body).substring(0, 16)
				+ "\" duration=\"" + duration() * 1000 + "\">" + items + "</contentVisibility>");
	}

	/** A metered view is never counted: no preview remains. */
	private int registerArticleView(HttpExchange ex, Map<String, String> query) throws IOException {
		ContentServer.requireMethod(ex, "POST");
		String articleId = query.get("articleId");
		if (articleId == null || articleId.isEmpty())
			return result(ex, 400, "MissingArticleId", "");
		return result(ex, 403, "PreviewsDepleted", meteringXml());
	}

	private String meteringXml() throws IOException {
		Properties s = settings();
		if (!Boolean.parseBoolean(s.getProperty("metering.enabled", "false")))
			return "<metering enabled=\"false\"/>";
		return "<metering enabled=\"true\" period=\"" + xmlEscape(s.getProperty("metering.period", "month"))
				+ "\" remainingPreviews=\"0\" nextPeriodStart=\"0\"/>";
	}

	private long duration() throws IOException {
		return Long.parseLong(settings().getProperty("ticketDuration", "3600"));
	}

	// Tickets ----------------------------------------------------------------------------------------

	/** "v1|project|||expiresAt" (no subscriber, no products), signed by Signer. */
	private static String ticket(String projectId, long expiresAt) {
		return "v1|" + projectId + "|||" + expiresAt;
	}

	boolean sentTicket(HttpExchange ex) {
		return ex.getRequestHeaders().getFirst(TICKET_HEADER) != null || ex.getRequestHeaders().getFirst(SIGNATURE_HEADER) != null;
	}

	/** Whether the request's ticket headers carry a ticket whose signature is good and that hasn't expired. */
	boolean goodTicket(HttpExchange ex) {
		String encoded = ex.getRequestHeaders().getFirst(TICKET_HEADER);
		String signature = ex.getRequestHeaders().getFirst(SIGNATURE_HEADER);
		String keyId = ex.getRequestHeaders().getFirst(SIGNING_KEY_ID_HEADER);
		if (encoded == null || signature == null || (keyId != null && !keyId.equals(_signer.keyId)))
			return false;
		String ticket;
		try {
			ticket = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		String[] f = ticket.split("\\|", -1);
		if (f.length != 5 || !"v1".equals(f[0]) || !_signer.verify(ticket, signature))
			return false;
		try {
			if (Long.parseLong(f[4]) <= ContentServer.nowSeconds())
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	// Helpers ----------------------------------------------------------------------------------------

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
}
