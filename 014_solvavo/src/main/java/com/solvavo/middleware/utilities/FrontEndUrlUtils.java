package com.solvavo.middleware.utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a hash of two strings by joining them with the delimiter "`", and splits such a hash back into its parts.
 */
public final class FrontEndUrlUtils {
    private static final Logger LOGGER = LogManager.getLogger(FrontEndUrlUtils.class);
    private static final String HASH_DELIMITER = "`";

    private FrontEndUrlUtils() {
    }
    /**
     * Neither part may contain "`", or decodeHashAndSplit returns more than two parts; for example
     * "a`b" and "c" come back as three.
     */
    public static String generateHash(String stringOne, String stringTwo) {
        LOGGER.debug("Generating hash for strings {}, {}", stringOne, stringTwo);
        return stringOne + HASH_DELIMITER + stringTwo;
    }

    public static String[] decodeHashAndSplit(String hash) {
        LOGGER.debug("Decoding hash {}", hash);
        // String.split drops trailing empty parts, so generateHash("a", "") decodes to just ["a"].
        // A null hash throws.
        return hash.split(HASH_DELIMITER);
    }
}
