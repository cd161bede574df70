/*
 * Picks one named property out of the current filter result and stores the picked value back into
 * the same FilterOutput. For an array result it gathers the property from each JSON object in the
 * array. For a single object result it takes that object's own property.
 */
package com.solvavo.jsonpath.filter;

import com.solvavo.jsonpath.JsonUtil;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyFilter extends JsonPathFilterBase {
	public static final Pattern PATTERN = Pattern.compile("(.*)|\\['(.*?)'\\]");
	
	private final String pathFragment;
	
	public PropertyFilter(String pathFragment) {
		this.pathFragment = pathFragment;
	}
	
	@Override
	public FilterOutput apply(FilterOutput filter) throws JSONException {
		JSONArray result = new JSONArray();
		
		if(filter.isJsonArray()) {
			JSONArray jsonArray = filter.getResultAsJsonArray();
			
			for(int i=0;i<jsonArray.length();i++) {
				// optJSONObject gives null for elements that are not objects, so strings, numbers
				// and nested arrays are skipped.
				JSONObject current = jsonArray.optJSONObject(i);
				
				if(current != null && current.has(pathFragment)) {
					Object o = current.opt(pathFragment);
					
					if(o != null) {
						//put jsonarray elements directly
						if(JsonUtil.isJsonArray(o)) {
							// An array value is spread into the result one element at a time, so
							// [{a:[1,2]},{a:3}] gives [1,2,3] rather than [[1,2],3].
							JSONArray array = JsonUtil.toJsonArray(o);
							for(int j=0;j<array.length();j++) {
								result.put(array.get(j));
							}
						} else {
							result.put(o);
						}
					}
				}
			}
			
			filter.setResult(result);
		} else if(filter.isJsonObject()) {
			// opt gives null for an absent key, so a missing property leaves a null result.
			Object o = filter.getResultAsJsonObject().opt(pathFragment);
			filter.setResult(o);
		}
		
		
		return filter;
	}
}
