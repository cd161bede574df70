/*
 * Does recursive descent: it collects every JSON object reachable from the current result, at any
 * depth, into one flat array that replaces the result.
 */
package com.solvavo.jsonpath.filter;

import com.solvavo.jsonpath.JsonUtil;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class TraverseFilter extends JsonPathFilterBase {
	public static final Pattern PATTERN = Pattern.compile("\\.\\.");
	
	@Override
	public FilterOutput apply(FilterOutput filter) throws JSONException {
		JSONArray result = new JSONArray();
		// A scalar or null starting result matches neither branch, so the result becomes an empty
		// array.
		traverse(filter.getResult(), result);
		filter.setResult(result);
		return filter;
	}
	
	private void traverse(Object container, JSONArray result) throws JSONException {
		if(JsonUtil.isJsonObject(container)) {
			// Each object is added before its children, giving depth-first pre-order: {a:{b:1}}
			// yields [{a:{b:1}},{b:1}].
			result.put(container);
			
			Iterator<String> keyIterator = JsonUtil.toJsonObject(container).keys();
			
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				Object value = JsonUtil.toJsonObject(container).get(key);
				
				if(JsonUtil.isContainer(value)) {
					traverse(value, result);
				}
			}
		} else if(JsonUtil.isJsonArray(container)) {
			// Arrays themselves are never added, only the objects found inside them.
			int length = JsonUtil.toJsonArray(container).length();
			
			for(int i=0;i<length;i++) {
				Object value = JsonUtil.toJsonArray(container).get(i);
				
				if(JsonUtil.isContainer(value)) {
					traverse(value, result);
				}
			}
		}
	}
}
