package com.wellato.scrapper.gc;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.dataobject.Param;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Provide utility methods for Gc Scrapper service
 */
public final class ScrapperUtil {

	/**
	 * Default private constructor to disable instance creation
	 */
	private ScrapperUtil() {
	}

	public static Param getKonyParam(String key, String value) {
		return new Param(key, value);
	}

	public static Param getKonyParam(String key, String value, String type) {
		return new Param(key, value, type);
	}

	/**
	 * Returns the full stack trace of the given exception as a string.
	 * 
	 * @param e
	 * @return
	 */
	public static String getStackTrace(Exception e) {

		return ExceptionUtils.getFullStackTrace(e);
	}

	/**
	 * Writes the content followed by a line separator to the given writer, if any.
	 * 
	 * @param content
	 * @param writer
	 * @throws ScraperException
	 */
	public static void print(String content, BufferedWriter writer) throws ScraperException {
		// A null writer makes printing a no-op, so callers can turn off output by passing null.
		try {
			if (writer != null) {
				writer.write(content);
				writer.newLine();
			}
		} catch (IOException e) {
			// The original IOException is not attached as a cause; only its message is kept.
			throw new ScraperException("11135", e.getMessage());
		}

	}
	
	// Prints the map with values of sensitive keys masked.
	public static void printMap(String msg,Map<String, String> inputParamsMap,BufferedWriter writer) throws ScraperException {
		// Masks a copy, so the caller's map keeps the real values.
		Map<String, String> printMap = new HashMap<String, String>(inputParamsMap);
		Iterator<String> maskKeyListItr = MiddlewareValidationListener.getKeyList().iterator();
		while (maskKeyListItr.hasNext()) {
			String key = maskKeyListItr.next();
			// Only non-empty values are masked; keys that are absent or empty stay as they are so
			// the output shows them missing.
			if (printMap.get(key) != null && printMap.get(key).length() > 0) {
				printMap.put(key, "****");
			}
		}
		print(msg+printMap, writer);
	}

}
