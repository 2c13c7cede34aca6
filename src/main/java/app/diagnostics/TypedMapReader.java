/*
 * Reads a value from a JSON object or array and casts it to the type the caller expects, so a
 * value of another type throws ClassCastException.
 */
package app.diagnostics;

import json.JsonArray;
import json.JsonObject;

/**
 * Helper class to simplify typed access to JSON payloads parsed into {@link JsonObject} and {@link JsonArray}.
 */
public class TypedMapReader {

    public static boolean getBoolean(JsonObject map, String key) {
        // Because of unboxing, a null value throws NullPointerException here instead of returning
        // false.
        return (Boolean) map.get(key);
    }

    public static int getInt(JsonObject map, String key) {
        // Any Number is accepted and truncated, so 2.9 reads as 2.
        return ((Number) map.get(key)).intValue();
    }

    public static JsonArray getList(JsonObject map, String key) {
        return (JsonArray) map.get(key);
    }

    public static JsonObject getMapAt(JsonArray list, int index) {
        return (JsonObject) list.get(index);
    }

    public static JsonObject getMap(JsonObject map, String key) {
        return (JsonObject) map.get(key);
    }

    public static String getString(JsonObject map, String key) {
        return (String) map.get(key);
    }
}
