/*
 * Exercises the content server over real HTTP. Each test starts a fresh server on port 0 over the
 * stub content folder and stops it afterwards. Requests go through four helpers: open sets the
 * method and an optional Accept header, bytes reads the input or error stream depending on the
 * status, body decodes as UTF-8, and attribute pulls an XML attribute by regex. The tests cover
 * the configuration XML, entity content negotiation with edge-auth headers, HEAD, paging of view
 * elements, manifest MD5 sums, refused sign-in with closed protected content, and client event
 * logging.
 */
package contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The content server against its example content folder, over HTTP as the app talks to it.
 */
public class ContentServerTest {

	/**
	 * The entity media types. Sending ELEMENTS to an article URL is how the 406 case is provoked.
	 */
	private static final String ARTICLE = "application/vnd.adobe.article+json; version=2";
	private static final String ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";

	private ContentServer _server;
	private String _edge;

	@Before
	public void setUp() throws IOException {
		// Port 0 makes the system pick a free port, so getBaseUrl has to be used for every URL
		// rather than a fixed port.
		_server = ContentServer.start(0, new File("stubs/contentserver/content"));
		_edge = _server.getBaseUrl() + "/edge/publication/example";
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void configurationServiceNamesEndpointsOnThisServer() throws IOException {
		HttpURLConnection c = open(_server.getBaseUrl() + "/config/1?role=viewer", "GET", null);
		assertEquals(200, c.getResponseCode());
		String xml = body(c);
		assertTrue(xml.contains("<edge>" + _server.getBaseUrl() + "/edge</edge>"));
		// (?s) lets .* span the XML's line breaks, and Pattern.quote keeps the dots in the base
		// URL literal.
		for (String endpoint : new String[] {"preview_edge", "entitlement", "logging", "amas"})
			assertTrue(endpoint, xml.matches("(?s).*<" + endpoint + ">" + Pattern.quote(_server.getBaseUrl()) + "/[a-z]+</" + endpoint + ">.*"));

		// Any role other than viewer is rejected with 400.
		assertEquals(400, open(_server.getBaseUrl() + "/config/1?role=editor", "GET", null).getResponseCode());
	}

	@Test
	public void entityAnswersTheAcceptedTypeExactlyWithEdgeAuthHeaders() throws IOException {
		String accept = "application/vnd.adobe.ARTICLE+json; version=2";
		// The ";version=1" suffix on the entity name still resolves to html-article, as the
		// entityName check at 307 confirms.
		HttpURLConnection c = open(_edge + "/article/html-article;version=1", "GET", accept);
		assertEquals(200, c.getResponseCode());
		assertEquals(accept, c.getHeaderField("Content-Type"));
		long expiresAt = Long.parseLong(c.getHeaderField("x-dps-edgeauth-expires-at"));
		// expires-at is in seconds, so it is compared with the current time divided by 1000.
		assertTrue(expiresAt > System.currentTimeMillis() / 1000);
		assertNotNull(c.getHeaderField("x-dps-edgeauth-token"));
		assertEquals("contents", c.getHeaderField("x-dps-edgeauth-scope"));
		assertTrue(c.getHeaderFieldDate("Date", 0) > 0);
		assertTrue(body(c).contains("\"entityName\":\"html-article\""));

		// Another entity type's Accept is refused rather than answered with the wrong type.
		assertEquals(406, open(_edge + "/article/html-article", "GET", ELEMENTS).getResponseCode());
		// An unknown entity name gives 404 even with the correct Accept type.
		assertEquals(404, open(_edge + "/article/no-such-article", "GET", ARTICLE).getResponseCode());
	}

	@Test
	public void headAnswersTheHeadersWithoutABody() throws IOException {
		HttpURLConnection c = open(_edge + "/article/fixed-layout", "HEAD", ARTICLE);
		assertEquals(200, c.getResponseCode());
		assertEquals(ARTICLE, c.getHeaderField("Content-Type"));
		assertNotNull(c.getHeaderField("x-dps-edgeauth-token"));
		assertTrue(Long.parseLong(c.getHeaderField("x-dps-edgeauth-expires-at")) > 0);
		// HEAD gives headers only, so bytes ends with an empty array and the body decodes to "".
		assertEquals("", body(c));
	}

	@Test
	public void elementsPagesFollowNextThroughTheWholeView() throws IOException {
		// The hrefs are relative to /edge, including each "next" link, so every page URL is the
		// base plus "/edge" plus href.
		String href = "/publication/example/view/home/elements?page=1";
		int seen = 0;
		int total = -1;
		int pages = 0;
		while (href != null) {
			HttpURLConnection c = open(_server.getBaseUrl() + "/edge" + href, "GET", ELEMENTS);
			assertEquals(200, c.getResponseCode());
			assertEquals(ELEMENTS, c.getHeaderField("Content-Type"));
			// Json.parse returns numbers as Long, hence the cast before intValue.
			@SuppressWarnings("unchecked") Map<String, Object> page = (Map<String, Object>) Json.parse(body(c));
			total = ((Long) page.get("totalNumberOfItems")).intValue();
			seen += ((List<?>) page.get("elements")).size();
			@SuppressWarnings("unchecked") Map<String, Map<String, String>> links = (Map<String, Map<String, String>>) page.get("_links");
			// The loop ends on the first page that has no "next" link.
			href = links.containsKey("next") ? links.get("next").get("href") : null;
			pages++;
		}
		assertTrue("the example view spans more than one page", pages > 1);
		// The total is taken from the last page read and must equal the elements summed over all
		// pages.
		assertEquals(total, seen);
	}

	@Test
	public void manifestGivesTheMd5OfEachFileServed() throws IOException {
		String folder = _edge + "/article/fixed-layout/contents/";
		String manifest = body(open(folder + "manifest.xml", "GET", null));
		assertTrue(manifest.contains("<index type=\"application/xml\" href=\"article.xml\"/>"));
		// Captures each resource href and its 32-digit lowercase hex MD5; [^>]* allows other
		// attributes between the two.
		Matcher m = Pattern.compile("<resource href=\"([^\"]+)\"[^>]* md5=\"([0-9a-f]{32})\"").matcher(manifest);
		int count = 0;
		while (m.find()) {
			HttpURLConnection c = open(folder + m.group(1), "GET", null);
			assertEquals(m.group(1), 200, c.getResponseCode());
			// The MD5 is computed over the raw response bytes, so any change to a served file must
			// be matched in the manifest.
			assertEquals(m.group(1), m.group(2), ContentServer.md5Hex(bytes(c)));
			count++;
		}
		assertTrue(count > 5);
	}

	@Test
	public void signInIsRefusedAndProtectedContentStaysClosed() throws IOException {
		HttpURLConnection c = open(_server.getBaseUrl() + "/entitlement/SignInWithCredentials?appId=a&uuid=u", "POST", "application/xml");
		// Must come before getOutputStream; the body is written before getResponseCode, which
		// sends the request.
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write("<credentials><emailAddress>reader@example.com</emailAddress><password>secret</password></credentials>"
					.getBytes(StandardCharsets.UTF_8));
		}
		// A 401 is read through the error stream by bytes, and must not contain a token.
		assertEquals(401, c.getResponseCode());
		assertFalse(body(c).contains("authToken"));

		String projectInfo = body(open(_server.getBaseUrl() + "/entitlement/projectInfo?projectId=example", "GET", null));
		String ticket = attribute(projectInfo, "accessTicket");
		HttpURLConnection article = open(_edge + "/article/protected-article", "HEAD", ARTICLE);
		// The access ticket from projectInfo is sent Base64-encoded, along with the signature and
		// key id taken from the same reply.
		article.setRequestProperty("x-dps-ticket", java.util.Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8)));
		article.setRequestProperty("x-dps-signature", attribute(projectInfo, "signature"));
		article.setRequestProperty("x-dps-signing-key-id", attribute(projectInfo, "signingKeyId"));
		assertEquals(200, article.getResponseCode());
		assertEquals("metadata", article.getHeaderField("x-dps-edgeauth-scope"));

		HttpURLConnection contents = open(_edge + "/article/protected-article/contents/index.html", "GET", null);
		contents.setRequestProperty("x-dps-edgeauth-token", article.getHeaderField("x-dps-edgeauth-token"));
		// A metadata-scope token does not open the article's contents, so the server answers 403.
		assertEquals(403, contents.getResponseCode());

		String entitlements = body(open(_server.getBaseUrl() + "/entitlement/entitlements?projectId=example&productId=com.example.protected", "GET", null));
		assertFalse(entitlements.contains("<entitlement "));
		// attribute returns null when the XML has no such attribute, so there is no ticket for the
		// product.
		assertNull(attribute(entitlements, "accessTicket"));
	}

	@Test
	public void clientEventsArePrintedAndKept() throws IOException {
		assertEquals(200, open(_server.getBaseUrl() + "/logging/logClientEvent?entityId=e1&code=UpdateError", "GET", null).getResponseCode());
		// Each logged event is kept, in order, with its query string, so the code can be found in
		// the text.
		assertEquals(1, _server.getLoggedEvents().size());
		assertTrue(_server.getLoggedEvents().get(0).contains("code=UpdateError"));
	}

	// -------------------------------------------------------------------------------------------

	private static HttpURLConnection open(String url, String method, String accept) throws IOException {
		// openConnection does not connect yet; the request goes out on the first getResponseCode
		// or stream call. That is why the tests can still set headers after open returns.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (accept != null)
			c.setRequestProperty("Accept", accept);
		return c;
	}

	private static String attribute(String xml, String name) {
		// The leading space stops a longer attribute name that ends in name from matching; only
		// the first match is returned.
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static String body(HttpURLConnection c) throws IOException {
		return new String(bytes(c), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				byte[] buf = new byte[4096];
				// read returns -1 at end of stream, which ends the loop.
				for (int n; (n = i.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}
}
