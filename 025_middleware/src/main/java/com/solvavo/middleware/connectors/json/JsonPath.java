/*
 * Reads a JSON path from a Jayway DocumentContext and turns the result into org.json types for the
 * caller. Before evaluation, a blank path raises InvalidPathException. A null result is mapped
 * according to the configured JSON null mode, a minidev JSONArray becomes an org.json JSONArray,
 * and a Map becomes a JSONObject whose nulls are turned into JSONObject.NULL. Every failure during
 * evaluation is logged at debug level and gives null, so InvalidPathException is the only
 * exception this class raises on purpose.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.PathNotFoundException;
import com.solvavo.commons.constants.JsonNullModeEnum;
import com.solvavo.commons.constants.XPathProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPath {
    private static final Logger LOGGER = LogManager.getLogger(JsonPath.class);

    /**
     * The return type is inferred at the call site and filled by unchecked casts, so a caller that
     * expects the wrong type gets a ClassCastException where it uses the value rather than in
     * here.
     */
    public static <T > T read(DocumentContext json, String jsonPath) {

        // Initial pattern based validation for dynamic path evaluation
        if (StringUtils.isBlank(jsonPath) || jsonPath.matches("new ") || jsonPath
            .matches("[^\\?\\+\\=\\-\\*\\/\\!]\\(")) {
            throw new InvalidPathException("Invalid path");
        }

        try {
            T val = json.read(jsonPath);
            if (val == null) {
                // An unset or unknown mode makes valueOf throw; that exception is caught by the
                // generic handler below, so read returns null.
                String jsonNullMode = (String) XPathProperties.JSON_NULL_MODE.getFromConfig();
                LOGGER.debug("JSON null mode is : {}", jsonNullMode);
                switch (JsonNullModeEnum.valueOf(jsonNullMode)) {
                    case STRINGIFIED_NULL:
                        // The lowercase string "null" is returned in place of a Java null, so
                        // callers receive text rather than nothing.
                        return (T) "NULL".toLowerCase();
                    case IGNORE_NULL:
                        return null;
                    // Any other mode behaves like IGNORE_NULL.
                    default:
                        return null;
                }
            }
            // A JSONArray result is returned as an org.json.JSONArray
            if (val instanceof net.minidev.json.JSONArray) {
                net.minidev.json.JSONArray finalValue = (net.minidev.json.JSONArray) val;
                // If the first element of the JSON array is itself a JSON array, use that inner array
                if (finalValue.size() > 0 && finalValue.get(0) instanceof net.minidev.json.JSONArray) {
                    finalValue = (net.minidev.json.JSONArray) finalValue.get(0);
                }

                // The conversion goes through the array's JSON text, which org.json then parses
                // again.
                return (T) new org.json.JSONArray(finalValue.toString());
            }
            if (val instanceof Map) {
                return evaluateMap(val);
            }

            return val;
        } catch (JSONException e) {
            LOGGER.debug("Error occurred while parsing JSON path.", e);
        } catch (PathNotFoundException e) {
            LOGGER.debug("Specified path not found", e);
        } catch (Exception e) {
            LOGGER.debug("Exception occured while JSON path parsing.", e);
        }
        // Reached after any caught exception, so a missing path, a JSON error and an unexpected
        // failure all look the same to the caller.
        return null;
    }

    /**
     * Copies the top-level entries of the map into a new JSONObject. The null mode is read again
     * for every entry, and in STRINGIFIED_NULL mode nested maps and lists inside each value are
     * changed in place rather than copied.
     */
    private static <T> T evaluateMap(T val) {
        JSONObject object = new JSONObject();
        Set<Map.Entry<String, Object>> set = ((Map<String, Object>) val).entrySet();
        for (Map.Entry<String, Object> entry : set) {
            // org.json's put removes the key when given a Java null, so the JSONObject.NULL
            // sentinel keeps keys whose value is null in the output.
            Object value = (entry.getValue() != null) ? entry.getValue() : JSONObject.NULL;
            if (JsonNullModeEnum.STRINGIFIED_NULL.name().equalsIgnoreCase((String) XPathProperties.JSON_NULL_MODE.getFromConfig())) {
                convertNullsToJsonNulls(value);
            }
            object.put(entry.getKey(), value);
        }
        return (T) object;
    }

    /**
     * Package-private entry point that dispatches on the runtime type; values that are neither
     * List nor Map are left unchanged.
     */
    static void convertNullsToJsonNulls(Object value) {
        if (value instanceof List)
            convertNullsToJsonNulls((List<?>) value);
        else if (value instanceof Map)
            convertNullsToJsonNulls((Map<String, Object>) value);
    }

    private static void convertNullsToJsonNulls(Map<String, Object> value) {
        Iterator<Map.Entry<String, Object>> it = value.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // The value is replaced through the entry itself, which needs a map whose entries
            // support setValue; after replacement there is nothing left to recurse into.
            if (entry.getValue() == null) {
                entry.setValue(JSONObject.NULL);
                continue;
            }
            if (entry.getValue() instanceof List) {
                convertNullsToJsonNulls((List<?>) entry.getValue());
            } else if (entry.getValue() instanceof Map) {
                convertNullsToJsonNulls((Map<String, Object>) entry.getValue());
            }
        }
    }

    /**
     * Only Map elements are visited: in [{a:null}, [{b:null}], null], a becomes JSONObject.NULL,
     * while the inner list and the null element stay as they are.
     */
    private static void convertNullsToJsonNulls(List<?> value) {
        for (int i = 0; i < value.size(); i++) {
            if (value.get(i) instanceof Map)
                convertNullsToJsonNulls(value.get(i));
        }
    }

    /**
     * Private so the class can be used only through its static methods.
     */
    private JsonPath() {

    }

}
