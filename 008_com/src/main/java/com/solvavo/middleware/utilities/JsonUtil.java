/*
 * Wraps Gson to convert between JSON text, Gson tree objects, string maps and Java objects. Each
 * call builds a fresh Gson or parser, so the methods share no state. Apart from
 * getPrettyJsonIfValid, parse failures reach the caller as exceptions.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public final class JsonUtil {

	private JsonUtil() {

	}

	public static String getPrettyJsonIfValid(String json) {

		// Any failure, including valid JSON that is an array rather than an object, falls through
		// and returns the input unchanged.
		try {
			JsonObject jsonObj = JsonParser.parseString(json).getAsJsonObject();
			// HTML escaping is off, so characters such as < and = stay literal in the output.
			Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
			return gson.toJson(jsonObj);
		} catch (Exception ex) {
			// ignore
		}

		return json;
	}
	
	public static Map<String, String> jsonToMap(String jsonString) {
		return new Gson().fromJson(jsonString, new TypeToken<HashMap<String, String>>() {
        }.getType());
	}

	public static JsonObject jsonToObject(String jsonString) {
		return JsonParser.parseString(jsonString).getAsJsonObject();
	}

	public static JsonArray jsonToArray(String jsonString) {
		return JsonParser.parseString(jsonString).getAsJsonArray();
	}

	public static int optAsInt(JsonObject jsonObject, String key, int defaultValue) {
		// A missing key or a JSON null gives the default, e.g. {"a":null} with default 5 returns
		// 5.
		return (jsonObject.has(key) && !jsonObject.get(key).isJsonNull()) ? jsonObject.get(key).getAsInt() : defaultValue;
	}

	public static String toJSON(Object object) {
		return new Gson().toJson(object);
	}

	public static <T> T fromJSON(String jsonString, Class<T> clazz) {
		return new Gson().fromJson(jsonString, clazz);
	}

	public static JsonObject mapToJson(Map<String, String> map) {
		JsonObject jsonObject = new JsonObject();
		// A null map value is stored as a JSON null.
		map.forEach((k,v)-> jsonObject.addProperty(k, v));
		return jsonObject;
	}

}
