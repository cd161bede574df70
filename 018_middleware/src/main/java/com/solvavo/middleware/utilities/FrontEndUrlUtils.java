/*
 * Joins two strings with a backtick into one key and splits such a key back into its parts.
 */
package com.solvavo.middleware.utilities;

import org.apache.log4j.Logger;

public final class FrontEndUrlUtils {
	private final static Logger LOGGER = Logger.getLogger(FrontEndUrlUtils.class);
	private final static String HASH_DELIMITER = "`";

	public static String generateHash(String stringOne, String stringTwo) {
		LOGGER.debug(String.format("Generating hash for strings %s, %s", stringOne, stringTwo));
		return stringOne + HASH_DELIMITER + stringTwo;
	}

	public static String[] decodeHashAndSplit(String hash) {
		LOGGER.debug("Decoding hash " + hash);
		// If either part contains a backtick, this yields extra pieces. Trailing empty parts are
		// dropped, so generateHash("a", "") gives "a`", which splits to just ["a"].
		return hash.split(HASH_DELIMITER);
	}

	private FrontEndUrlUtils() {
		
	}
}
