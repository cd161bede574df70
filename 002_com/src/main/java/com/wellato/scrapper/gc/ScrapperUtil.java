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
 * This class is handled util methods to be used servicewide
 *
 */
public final class ScrapperUtil {
	
	private ScrapperUtil() {
		
	}
	
	public static Param getKonyParam(String key, String value) {
		Param pm = new Param();
		pm.setName(key);
		pm.setValue(value);
		return pm;
	}
	
	public static Param getKonyParam(String key, String value, String type) {
		Param pm = new Param();
		pm.setName(key);
		pm.setValue(value);
		pm.setType(type);
		return pm;
	}
	/**
	 * Returns Full stack trace from exception object
	 * @param e Exception
	 * @return String full stack trace form exception object
	 */
	public static String getStackTrace(Exception e){
		return ExceptionUtils.getFullStackTrace(e);
	}
	/**
	 * Print the content to the given buffered writer
	 * @param content - String
	 * @param writer buffered writer
	 * @throws ScraperException 
	 */
	public static void print(String content, BufferedWriter writer) throws ScraperException {
		try {
			// A null writer makes printing a no-op.
			if(writer!=null){
				writer.write(content);
				writer.newLine();
			}
		} catch (IOException e) {
			// Only the message is kept; the IOException is not attached as a cause.
			throw new ScraperException("11135", e.getMessage());
		}
	}
	
	/**
	 * Prints the given map in debug format, masking the values of sensitive keys
	 * @param msg
	 * @param inputParamsMap
	 * @param writer
	 * @throws ScraperException
	 */
	@SuppressWarnings("unchecked")
	public static void printMap(String msg, Map<String, String> inputParamsMap, BufferedWriter writer) throws ScraperException {
		// The map is copied so masking does not change the caller's map.
		Map<String, String> printMap = new HashMap(inputParamsMap);
		String key;
		Iterator<String> maskKeyListItr = MiddlewareValidationListener.getKeyList().iterator();
		while(maskKeyListItr.hasNext()){
			key = maskKeyListItr.next();
			// Only keys with a non-empty value are masked. Missing or empty values are left alone,
			// so no key is added.
			if(printMap.get(key)!= null && printMap.get(key).length()>0)
				printMap.put(key, "****");
		}
		// The output uses the map's toString, e.g. "{user=a, pwd=****}". Entry order is not
		// guaranteed.
		print(msg+printMap, writer);
	}
	
}
