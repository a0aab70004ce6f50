package com.pelnenix.bearing.net.httpclient;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Response headers: each name maps to its values in the order received.
 */
public class HttpHeaders extends LinkedHashMap<String, List<String>> {

    public void add(String name, String value) {
        List<String> values = get(name);
        if (values == null) {
            values = new ArrayList<String>();
            put(name, values);
        }
        values.add(value);
    }

    /** First value of the header, or null. */
    public String getFirst(String name) {
        List<String> values = get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    /** Adds the headers of an async (loopj) response; null adds nothing. */
    public void setAll(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                add(header.getName(), header.getValue());
            }
        }
    }

    /** Adds the headers of a Volley response; null adds nothing. */
    public void setAll(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }
}
