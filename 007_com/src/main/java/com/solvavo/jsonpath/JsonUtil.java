/*
 * Static helpers for org.json and Gson data: type tests and casts for JSONArray and JSONObject,
 * wrapping a map as an array, and parsing a JSON string into a string map or a Gson JsonObject.
 */
package com.solvavo.jsonpath;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {



	public static boolean isContainer(Object obj) {

		return isJsonArray(obj) || isJsonObject(obj);
	}

	public static boolean isJsonArray(Object obj) {

		return obj instanceof JSONArray;
	}

	public static boolean isJsonObject(Object obj) {

		return obj instanceof JSONObject;
	}

	public static JSONArray toJsonArray(Object obj) {

		// The cast throws ClassCastException for anything that is not a JSONArray, so test with
		// isJsonArray first.
		return (JSONArray) obj;
	}

	public static JSONObject toJsonObject(Object obj) {

		return (JSONObject) obj;
	}

	public static JSONArray mapToJSON(Map<String,Object> map) {
		JSONArray arrayToPut = new JSONArray();
		// A null or empty map gives an empty array; otherwise the array has exactly one element,
		// the whole map.
		if (map != null && map.size() > 0) {
			arrayToPut.put(map);
		}
		return arrayToPut;
	}

	public static Map<String, String> jsonToMap(String jsonString) {
		// The anonymous TypeToken keeps the generic type, so Gson builds a HashMap with String
		// keys and values.
		return new Gson().fromJson(jsonString, new TypeToken<HashMap<String, String>>() {}.getType());
	}

	public static JsonObject jsonToObject(String jsonString) {
		// getAsJsonObject throws IllegalStateException when the parsed root is not a JSON object,
		// for example a top-level array.
		return new JsonParser().parse(jsonString).getAsJsonObject();
	}
}
