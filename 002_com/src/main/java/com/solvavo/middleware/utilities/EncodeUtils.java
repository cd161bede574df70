/*
 * Defaults character encodings to UTF-8 and URL-encodes or decodes strings as UTF-8, falling back
 * to the platform default charset if UTF-8 is unsupported.
 */
package com.solvavo.middleware.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public final class EncodeUtils {

    public static final String UTF_8 = "UTF-8";

    private static final Logger LOGGER = Logger.getLogger(EncodeUtils.class);

    /**
     * Anything but a non-blank String, such as null, an Integer or "  ", gives "UTF-8"; a valid
     * value comes back untrimmed, so " UTF-16" keeps its space.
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

    public static byte[] getBytes(String text) {
        // A null text gives null rather than an empty array.
        if (text != null) {
            try {
                return text.getBytes(UTF_8);
            } catch (UnsupportedEncodingException e) {
                return text.getBytes();
            }
        }
        return null;
    }

    public static String encode(String value) {
        String encodedValue = null;
        try {
            // Uses form encoding, so "a b&c" becomes "a+b%26c".
            encodedValue = URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Exception while encoding the key with UTF-8 charset, performing encoding on platform default encoding.", e);
            encodedValue = URLEncoder.encode(value);
        }
        return encodedValue;
    }

    public static String decode(String value) {
        String decodedValue = null;
        try {
            // Reverses encode, so "a+b%26c" becomes "a b&c", and any literal plus sign turns into
            // a space.
            decodedValue = URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Exception while decoding the key with UTF-8 charset, performing decoding on platform default encoding.", e);
            decodedValue = URLDecoder.decode(value);
        }
        return decodedValue;
    }

    private EncodeUtils() {
    }
}
