/*
 * Reads an error body returned by the hub, exposing its error and message and formatting all three
 * fields for logs.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An error body from the hub: {"error": "...", "message": "...", "status": 422}.
 */
public class RestError extends SyncObject {

    /**
     * Extends the inherited property map with the three error-body keys; the LinkedHashMap keeps
     * them after the superclass entries, in this order.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("error", String.class);
        toReturn.put("message", String.class);
        toReturn.put("status", Integer.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getError() {
        return getAsString("error");
    }

    public String getMessage() {
        return getAsString("message");
    }

    @Override
    public String toString() {
        // A missing field prints as "null" through string concatenation, e.g. "status=null error=x
        // message=null".
        return "status=" + getAsInteger("status") + " error=" + getError() + " message=" + getMessage();
    }
}
