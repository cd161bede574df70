package com.solvavo.jsonpath.filter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The value a JSON path selects so far while its fragments are applied one after another: a
 * JSONObject, a JSONArray (one array value, or the set of values several branches selected), a
 * plain value or null.
 */
public class FilterOutput {

    private Object result;

    public FilterOutput(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public boolean isJsonArray() {
        return result instanceof JSONArray;
    }

    public boolean isJsonObject() {
        return result instanceof JSONObject;
    }

    public JSONArray getResultAsJsonArray() {
        return (JSONArray) result;
    }

    public JSONObject getResultAsJsonObject() {
        return (JSONObject) result;
    }
}
