/*
 * Conversions between org.json values and plain Java types, each tolerant of missing input: null
 * in gives null out, or false for isJson, instead of an exception.
 */
package com.garrorel.android.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
	private JsonUtil() {
	}

	/**
	 * Returns null when the name is absent or JSON null, where JSONObject.optString gives "" or
	 * "null".
	 */
	public static String optString(JSONObject json, String name) {
		if (json == null || json.isNull(name)) {
			return null;
		}
		// After the isNull check the value exists, so optString only turns non-strings into text,
		// for example the number 5 into "5".
		return json.optString(name);
	}

	/**
	 * Returns null for null or unparseable text.
	 */
	public static JSONObject parseJson(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Nested objects become HashMaps and arrays ArrayLists, so the result can be parceled.
	 */
	public static HashMap<String, Object> toMap(JSONObject json) {
		if (json == null) {
			return null;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Every value goes through toJava, so nested objects and arrays are converted recursively
		// to any depth.
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJava(json.opt(key)));
		}
		return map;
	}

	private static Object toJava(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			// Presized to the array length; elements keep their order.
			ArrayList<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes Java null, so maps and lists may hold null values; strings,
		// numbers and booleans pass through as they are.
		return value == JSONObject.NULL ? null : value;
	}

	public static String toJsonString(JSONObject json) {
		return json == null ? null : json.toString();
	}

	/**
	 * True for application/json, with or without parameters such as a charset.
	 */
	public static boolean isJson(String contentType) {
		if (contentType == null) {
			return false;
		}
		// Parameters after the first ';' are dropped and the rest trimmed, so "Application/JSON;
		// charset=utf-8" matches while "application/json-patch" does not.
		int end = contentType.indexOf(';');
		String type = end < 0 ? contentType : contentType.substring(0, end);
		return "application/json".equalsIgnoreCase(type.trim());
	}
}
