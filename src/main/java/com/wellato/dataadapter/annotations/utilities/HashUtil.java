package com.wellato.dataadapter.annotations.utilities;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Digests used as keys (e.g. of connection properties).
 */
public final class HashUtil {

    private HashUtil() {
    }

    /** SHA-256 of the UTF-8 bytes of the text, as lower case hex; null for null. */
    public static String digest(String text) {
        return text == null ? null : DigestUtils.sha256Hex(text);
    }
}
