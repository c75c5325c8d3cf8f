package wc.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of UTF-8 text: the standard alphabet (HTTP basic authentication, stored values) and the
 * URL-safe one used by the web console to pass JSON in requests.
 */
public final class utilBase64 {

	private utilBase64() {
	}

	public static String encode(String text) {
		return text == null ? null : encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String encode(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/** Decodes standard base64 to text; invalid input gives an empty string. */
	public static String decode(String encoded) {
		return decode(encoded, false);
	}

	/**
	 * Decodes standard base64 to text. Invalid input throws IllegalArgumentException when strict,
	 * else gives an empty string.
	 */
	public static String decode(String encoded, boolean strict) throws IllegalArgumentException {
		if (encoded == null) {
			return null;
		}
		try {
			return new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			if (strict) {
				throw e;
			}
			return "";
		}
	}

	public static String base64EncodeUrl(String text) {
		return text == null ? null : Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes URL-safe base64 (standard characters are taken too); invalid input gives an empty string. */
	public static String base64DecodeUrl(String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(encoded.trim().replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
