package com.pelnenix.net.response;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A parsed response body. For JSON content the object is a JSONObject or a JSONArray (or a plain
 * JSON value); for any other content type it is the text itself.
 */
public class Result {

    private final Object object;
    private final String contentType;

    private Result(Object object, String contentType) {
        this.object = object;
        this.contentType = contentType;
    }

    /** Parses the body; throws IllegalArgumentException for a null body, ResultException for bad JSON. */
    public static Result fromContent(String content, String contentType) throws ResultException {
        if (content == null) {
            throw new IllegalArgumentException("no content");
        }
        if (contentType != null && contentType.contains("json")) {
            try {
                return new Result(new JSONTokener(content).nextValue(), contentType);
            } catch (JSONException e) {
                throw new ResultException("not JSON: " + e.getMessage(), e);
            }
        }
        return new Result(content, contentType);
    }

    public Object getObject() {
        return object;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
