/*
 * Compares JSON trees by structure. jsonEquals checks the key counts and each key's value, and
 * valueEquals recurses into nested objects and arrays, which must match element by element in
 * order.
 */
package com.pelnenix.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON comparisons.
 */
public final class JSONHelper {

    private JSONHelper() {
    }

    /** True when both objects have the same keys with equal values (recursively, arrays in order). */
    public static boolean jsonEquals(JSONObject a, JSONObject b) {
        if (a == null || b == null) {
            // Two nulls are equal; a single null is not.
            return a == b;
        }
        // Equal sizes plus every key of a being found in b prove the key sets match.
        if (a.length() != b.length()) {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key) || !valueEquals(a.opt(key), b.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean jsonEquals(JSONArray a, JSONArray b) {
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (!valueEquals(a.opt(i), b.opt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return jsonEquals((JSONObject) a, (JSONObject) b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return jsonEquals((JSONArray) a, (JSONArray) b);
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by their double value, so 1 and 1.0 are equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Everything else, including mixed kinds such as an object against an array, falls through
        // to equals.
        return a == null ? b == null : a.equals(b);
    }
}
