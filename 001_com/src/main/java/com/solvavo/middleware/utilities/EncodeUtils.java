/*
 * Converts strings to and from UTF-8 bytes, URL-encodes and decodes text as UTF-8, and picks an
 * encoding name, falling back to UTF-8 when none is given.
 */
package com.solvavo.middleware.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public final class EncodeUtils {

	public static final String UTF_8 = "UTF-8";
	private static final Logger LOGGER = Logger.getLogger(EncodeUtils.class);

	/**
	 * Null, non-String or blank input gives "UTF-8". Any other string, e.g. "ISO-8859-1", is
	 * returned exactly as given, without checking it is a real encoding.
	 */
	public static String getEncodingOrDefault(Object encodingProperty) {
		if (encodingProperty != null && encodingProperty instanceof String) {
			String encoding = (String) encodingProperty;
			if (!encoding.trim().isEmpty()) {
				return encoding;
			}
		}
		return UTF_8;
	}

	/**
	 * Null input gives null output, while getString throws on a null array.
	 */
	public static byte[] getBytes(String text) {
		if (text != null) {
			return text.getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}

	public static String getString(byte[] data) {
		return new String(data,StandardCharsets.UTF_8);
	}

	public static String encode(final String value) {

		String encodedValue = null;
		try {
			// This is form-style encoding, so a space becomes "+" and "&" becomes "%26". For
			// example, "a b&c" gives "a+b%26c", and decode reverses it.
			encodedValue = URLEncoder.encode(value, UTF_8);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(
					"Exception while encoding the key with UTF-8 charset, performing encoding on platform default encoding.",
					e);
			encodedValue = URLEncoder.encode(value);
		}
		return encodedValue;
	}

	public static String decode(final String value) {

		String decodedValue = null;
		try {
			decodedValue = URLDecoder.decode(value, UTF_8);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(
					"Exception while decoding the key with UTF-8 charset, performing decoding on platform default encoding.",
					e);
			decodedValue = URLDecoder.decode(value);
		}
		return decodedValue;
	}

	private EncodeUtils() {
	}
}
