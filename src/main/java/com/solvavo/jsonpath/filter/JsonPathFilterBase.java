package com.solvavo.jsonpath.filter;

import org.json.JSONException;

/**
 * One fragment of a compiled JSON path (a property, "..", "*", an index, a slice or a condition):
 * it turns the current selection into the next one.
 */
public abstract class JsonPathFilterBase {

    public abstract FilterOutput apply(FilterOutput filter) throws JSONException;
}
