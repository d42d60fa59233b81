/*
 * Robolectric tests that feed XML strings to EntitlementParser and check the parsed project info,
 * entitlements, refusal and a malformed answer; they run under a plain Application instead of the
 * app's own application class.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntitlementParserTest {

	/**
	 * JUnit makes a new instance per test, so each test gets a new parser.
	 */
	private final EntitlementParser _parser = new EntitlementParser();

	/**
	 * Encodes the text as UTF-8 bytes, matching the XML declaration's default.
	 */
	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsProjectInfoWithTokenIntegratorAndMetering() throws IOException {
		// The unknown element with a nested child must be skipped without disturbing the metering
		// read after it, the integrator with no attributes must still count (2 in all), and the
		// authentication URL keeps its {uuid} placeholder unreplaced.
		ProjectInfoResponse info = _parser.parseProjectInfo(xml(
			"<?xml version=\"1.0\"?>\n<result httpResponseCode=\"200\">\n"
			+ "  <authToken>T1</authToken>\n"
			+ "  <projectInfo accessTicket=\"TICKET\" signature=\"SIG\" signingKeyId=\"KEY\" timeStamp=\"1000\" duration=\"5000\" secureContentLevel=\"none\">\n"
			+ "    <integrators recommended=\"b\">\n"
			+ "      <integrator id=\"a\"/>\n"
			+ "      <integrator id=\"b\" authenticationUrl=\"http://h/web?uuid={uuid}\" forgotPasswordUrl=\"http://h/forgot\"></integrator>\n"
			+ "    </integrators>\n"
			+ "    <unknown><nested/></unknown>\n"
			+ "    <metering enabled=\"true\" period=\"month\" threshold=\"3\" remainingPreviews=\"1\">\n"
			+ "      <consumedPreview articleId=\"art1\"/><consumedPreview articleId=\"art2\"/>\n"
			+ "    </metering>\n"
			+ "  </projectInfo>\n"
			+ "</result>"));

		assertTrue(info.isSuccessful());
		assertEquals("T1", info.authToken);
		assertEquals("TICKET", info.accessTicket);
		assertEquals("KEY", info.signingKeyId);
		assertEquals(5000L, info.duration);
		assertEquals("b", info.recommendedIntegrator);
		assertEquals(2, info.integrators.size());
		assertEquals("http://h/web?uuid={uuid}", info.integrators.get("b").authenticationUrl);
		assertTrue(info.metering.enabled);
		assertEquals(1, info.metering.remainingPreviews);
		assertEquals(3, info.metering.threshold);
		assertTrue(info.metering.consumedPreviews.contains("art2"));
	}

	@Test
	public void keepsOnlyTicketedEntitlementsAndReadsARefusal() throws IOException {
		// The second entitlement has no access ticket and is dropped, leaving 1; the sources
		// "store, web" split on the comma with the space trimmed, giving "web" at index 1.
		EntitlementDetailsResponse entitlements = _parser.parseEntitlements(xml(
			"<result><entitlements>"
			+ "<entitlement productId=\"p1\" accessTicket=\"T\" signature=\"S\" signingKeyId=\"K\" duration=\"60000\" sources=\"store, web\"/>"
			+ "<entitlement productId=\"p2\"/>"
			+ "</entitlements></result>"));

		assertTrue(entitlements.isSuccessful());
		assertEquals(1, entitlements.entitlements.size());
		assertEquals("p1", entitlements.entitlements.get(0).productId);
		assertEquals("web", entitlements.entitlements.get(0).sources.get(1));

		// A bare result element carries the refusal in its attributes: a 401 code and error code,
		// and no token.
		EntitlementResponse refusal = _parser.parseResult(xml("<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>"));

		assertFalse(refusal.isSuccessful());
		assertEquals(401, refusal.httpResponseCode);
		assertEquals("InvalidCredentials", refusal.errorCode);
		assertNull(refusal.authToken);
	}

	/**
	 * The offer element is never closed, so the parse must fail with an IOException.
	 */
	@Test(expected = IOException.class)
	public void unreadableAnswerIsAnIOException() throws IOException {
		_parser.parseOffers(xml("<result><offers><offer id=\"x\"></result>"));
	}
}
