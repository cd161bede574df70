/*
 * Reads a JsonPath expression against a parsed document and converts the result from the
 * json-smart types that Jayway returns into org.json types. Failed reads return null instead of
 * throwing.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPath {
	
	private static final Logger LOGGER = Logger.getLogger(JsonPath.class);
	public static <T> T read(DocumentContext json, String jsonPath) {
		// A blank path throws before any read, so the null-on-failure behaviour below only applies
		// to paths that pass these checks.
		if (StringUtils.isBlank(jsonPath) || jsonPath.matches("new ") || jsonPath.matches("[^\\?\\+\\=\\-\\*\\/\\!]\\(")) {
			throw new InvalidPathException("Invalid path");
		}
		try {
			T val = json.read(jsonPath,new Predicate [] {});
			if (val instanceof net.minidev.json.JSONArray) {
				net.minidev.json.JSONArray finalValue =  ((net.minidev.json.JSONArray) val);
				// Nested arrays are unwrapped one level by keeping only the first element, so a
				// result of [[1,2],[3]] becomes [1,2]; an empty array stays empty.
				if (finalValue.size() > 0 && finalValue.get(0) instanceof net.minidev.json.JSONArray) {
					finalValue =  (net.minidev.json.JSONArray) finalValue.get(0);
				}
				val=  (T) new org.json.JSONArray(finalValue.toString());
	
			}else if(val instanceof Map<?,?>){
				val = (T) new JSONObject((Map<?, ?>) val);
			}
	
			return val;
		} catch (JSONException e) {
			LOGGER.debug("JsonPath error", e);
		}catch (PathNotFoundException pne) {
			LOGGER.debug("Path not found",pne);
		}
		catch (Exception e) {
			LOGGER.debug("Exception occured",e);
		}
		return null;
	}
	private JsonPath() {
	}
	

}
