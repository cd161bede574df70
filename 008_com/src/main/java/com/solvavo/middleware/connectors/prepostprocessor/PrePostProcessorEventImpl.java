/*
 * Carries a pre/post-processor's input map, result and continue flag as an event detail. The event
 * is serialized on demand into a JSON object by toJson.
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

/**
 * EventDetails implementation for Prepost processor
 *
 */
public class PrePostProcessorEventImpl implements EventDetail {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> inputMap;
    private final Result result;
    private final Boolean continueExecution;

    /**
     * Instantiates a new pre post processor event impl.
     *
     * @param inputMap
     *            the input map
     * @param result
     *            the result
     * @param continueExecution
     *            the continue execution
     */
    public PrePostProcessorEventImpl(Map<String, Object> inputMap, Result result, Boolean continueExecution) {
        this.inputMap = inputMap;
        this.result = result;
        this.continueExecution = continueExecution;
    }

    /**
     * Each of the three properties is added only when its field is non-null, so an event with all
     * fields null serializes as an empty object.
     */
    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();
        if (continueExecution != null) {
            jsonObject.addProperty("ContinueExecution", continueExecution);
        }
        if (inputMap != null) {
            // Gson builds the tree reflectively from the map's values, so nested maps and lists
            // become nested JSON.
            jsonObject.add("InputMap", new Gson().toJsonTree(inputMap));
        }
        if (result != null) {
            // The Result is rendered to a JSON string by ResultToJSON and parsed back into a tree,
            // so it is embedded as a nested object rather than as a quoted string. A failure in
            // either step replaces it with a fixed message instead of failing the whole
            // serialization.
            try {
                jsonObject.add("Result", JsonParser.parseString(ResultToJSON.convert(result)));
            } catch (final Exception ex) {
                jsonObject.addProperty("Result", "Invalid JSON result");
            }
        }
        return jsonObject;
    }

}
