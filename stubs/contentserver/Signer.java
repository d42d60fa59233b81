/*
 * Part of the content server stand-in (see ContentServer): signs and checks what the server hands
 * out, with HMAC-SHA256 under the key of content/entitlement/service.properties: the edge-auth
 * tokens of the delivery edge and the access tickets of the entitlement service.
 */
package contentserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Signer {

	private final byte[] _key;
	final String keyId;

	Signer(Properties settings) {
		String key = settings.getProperty("signingKey");
		if (key == null || key.isEmpty())
			throw new IllegalArgumentException("entitlement/service.properties needs a signingKey");
		_key = key.getBytes(StandardCharsets.UTF_8);
		keyId = settings.getProperty("signingKeyId", "key1");
	}

	/** Hex HMAC-SHA256 of data. */
	String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(_key, "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	boolean verify(String data, String signature) {
		return signature != null && MessageDigest.isEqual(sign(data).getBytes(StandardCharsets.UTF_8),
				signature.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
	}

	/** A token "payload.signature" whose payload is scope|subject|expiresAt (epoch seconds). */
	String edgeToken(String scope, String subject, long expiresAt) {
		String payload = scope + "|" + subject + "|" + expiresAt;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + sign(payload);
	}

	/** {scope, subject, expiresAt} of a good, unexpired token, else null. */
	String[] checkEdgeToken(String token) {
		int dot = token.lastIndexOf('.');
		if (dot <= 0)
			return null;
		String payload;
		try {
			payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		String[] claims = payload.split("\\|");
		if (claims.length != 3 || !verify(payload, token.substring(dot + 1)))
			return null;
		try {
			if (Long.parseLong(claims[2]) <= ContentServer.nowSeconds())
				return null;
		} catch (NumberFormatException e) {
			return null;
		}
		return claims;
	}
}
