/*
 * Event detail that carries a processor's input map, result and continue flag, and turns them into
 * a JSON object for event notification. Each of the three is optional, and a null one is left out
 * of the JSON.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.event.EventDetail;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;

import java.util.Map;

public class PrePostProcessorEventImpl implements EventDetail {
	
	private static final long serialVersionUID = 1L;
	
	private final Map<String, Object> inputMap;
	private final Result result;
	private final Boolean continueExecution;
	
	public PrePostProcessorEventImpl(Map<String, Object> inputMap, Result result,
			Boolean continueExecution) {
		this.inputMap = inputMap;
		this.result = result;
		this.continueExecution = continueExecution;
	}

	@Override
	public JsonElement toJson() {
		JsonObject jsonObject = new JsonObject();
		
		if (continueExecution != null) {
			// Written as a JSON boolean under "ContinueExecution".
			jsonObject.addProperty("ContinueExecution", continueExecution);
		}
		if (inputMap != null) {
			// Gson reflection turns the map into a JSON tree, so nested values keep their
			// structure.
			jsonObject.add("InputMap", new Gson().toJsonTree(inputMap));
		}
		if (result != null) {
			try {
				// The result is converted to a JSON string and parsed back so it nests as an
				// object, not as a quoted string. Any conversion or parse failure is replaced by a
				// marker string, so toJson never throws for it.
				jsonObject.add("Result", new JsonParser().parse(ResultToJSON.convert(result)));
			} catch (Exception ex) {
				jsonObject.addProperty("Result", "Invalid JSON result");
			}
		}
		return jsonObject;
		
	}

}
