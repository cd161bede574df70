/*
 * Joins two strings into one token with a backtick between them, and splits such a token back into
 * its parts; the token is plain concatenation, so nothing is hashed or encoded.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;

public final class FrontEndUrlUtils {

    private static final Logger LOGGER = Logger.getLogger(FrontEndUrlUtils.class);
    private static final String HASH_DELIMITER = "`";

    /**
     * Generates hash from two strings
     */
    public static String generateHash(String stringOne, String stringTwo) {
        LOGGER.D().debugLog(Logger.T, "Generating hash for strings {}, {}", new Object[]{stringOne, stringTwo});
        return stringOne + HASH_DELIMITER + stringTwo;
    }

    /**
     * Decodes hash into a string array, by splitting the hash
     */
    public static String[] decodeHashAndSplit(String hash) {
        LOGGER.D().debugLog(Logger.T, "Decoding hash {}", new Object[]{hash});
        // The backtick has no special meaning in a regex, so it splits literally; a backtick
        // inside either input gives extra parts, and trailing empty parts are dropped.
        return hash.split(HASH_DELIMITER);
    }

    private FrontEndUrlUtils() {
    }
}
