package com.solvavo.middleware.common;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 4648 alphabet, with padding, no line breaks). Text is turned
 * into bytes with the platform charset, as the callers expect.
 */
public final class Base64Coder {

    private Base64Coder() {
    }

    /** Encodes the bytes of the string. */
    public static String encodeString(String s) {
        return new String(encode(s.getBytes(Charset.defaultCharset())));
    }

    /** Encodes the bytes into Base64 characters. */
    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }

    /**
     * Decodes a Base64 string; surrounding white space is ignored.
     *
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s.trim());
    }
}
