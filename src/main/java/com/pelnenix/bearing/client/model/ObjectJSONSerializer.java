package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.net.objectiveresource.ClassUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Turns hub JSON into model objects and back. The hub names an object's type by wrapping it in a
 * single key, the class name in snake case: {"sync_row_count": {...}} becomes a SyncRowCount.
 * Arrays become Lists of their elements; an object with an "error" key becomes a RestError; any
 * other object is returned as the JSONObject itself.
 */
public final class ObjectJSONSerializer {

    private ObjectJSONSerializer() {
    }

    public static Object deserializeJSONObject(Object json)
            throws InstantiationException, IllegalAccessException, JSONException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(deserializeJSONObject(array.get(i)));
            }
            return list;
        }

        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1) {
                String key = object.keys().next();
                Object value = object.get(key);
                Class<? extends SyncObject> type = ClassUtility.classWithRelativeString(classNameForKey(key));
                if (type != null && SyncObject.class.isAssignableFrom(type) && value instanceof JSONObject) {
                    SyncObject model = type.newInstance();
                    model.populateFromJSON((JSONObject) value);
                    return model;
                }
            }
            if (object.has("error")) {
                RestError error = new RestError();
                error.populateFromJSON(object);
                return error;
            }
            return object;
        }

        return json;
    }

    /**
     * The object as the hub takes it, wrapped in its root key: {"contact": {...}}.
     */
    public static JSONObject serialize(SyncObject object, String rootKey) throws JSONException {
        JSONObject wrapper = new JSONObject();
        wrapper.put(rootKey, object.toJSON());
        return wrapper;
    }

    /** The root key for a model class: its simple name in snake case, e.g. "sync_row_count". */
    public static String rootKeyFor(Class<?> type) {
        String name = type.getSimpleName();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                key.append('_');
            }
            key.append(Character.toLowerCase(c));
        }
        return key.toString();
    }

    /** "sync_row_count" gives "SyncRowCount". */
    static String classNameForKey(String key) {
        StringBuilder name = new StringBuilder();
        for (String part : key.split("_")) {
            if (part.length() > 0) {
                name.append(part.substring(0, 1).toUpperCase(Locale.US)).append(part.substring(1));
            }
        }
        return name.toString();
    }
}
