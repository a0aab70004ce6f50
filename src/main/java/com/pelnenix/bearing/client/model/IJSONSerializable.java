package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An object whose properties map to columns and JSON keys of the same names.
 */
public interface IJSONSerializable {

    /** Column names mapped to their Java types, in column order. */
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();

    Set<String> propertyNames();

    /** The Java type of a column, or null for a column the object does not have. */
    Class<? extends Object> propertyType(String columnName);

    JSONObject toJSON();
}
