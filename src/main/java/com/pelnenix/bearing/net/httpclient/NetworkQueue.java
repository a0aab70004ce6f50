/*
 * Wraps one lazily created Volley queue shared by the whole app, plus two request types for it.
 * CCJsonObjectRequest lets the caller set the content type and headers of a JSON object request.
 * CallbackRequest sends an optional text body, then turns the response into a CallbackResponse:
 * status, headers, and a body parsed by parseBody.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's single Volley request queue. Responses are delivered on the main thread.
 */
public class NetworkQueue {
    private static final String TAG = NetworkQueue.class.getSimpleName();

    private static NetworkQueue instance;
    private final RequestQueue requestQueue;

    private NetworkQueue() {
        // Volley.newRequestQueue also starts the queue, so requests run as soon as they are added.
        requestQueue = Volley.newRequestQueue(ApplicationDelegate.getContext());
    }

    /**
     * synchronized so that concurrent first calls create only one queue.
     */
    public static synchronized NetworkQueue getInstance() {
        if (instance == null) {
            instance = new NetworkQueue();
        }
        return instance;
    }

    /**
     * Returns the same request it was given, as RequestQueue.add does.
     */
    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }

    /**
     * JSON object request whose content type and extra headers can be set.
     */
    public static class CCJsonObjectRequest extends JsonObjectRequest {
        /**
         * Starts empty and getHeaders returns it as it is, so only headers given to addHeader are
         * sent; headers added before the request is dispatched still take effect.
         */
        private final Map<String, String> headers = new HashMap<String, String>();
        private String contentType;

        public CCJsonObjectRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
            super(url, body, listener, errorListener);
        }

        public CCJsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        @Override
        public String getBodyContentType() {
            // Without an explicit content type, JsonObjectRequest's default JSON content type is
            // used.
            return contentType != null ? contentType : super.getBodyContentType();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }
    }

    /**
     * Request with an optional JSON text body whose response is parsed into a {@link CallbackResponse}
     * (JSONObject, JSONArray, or the plain text when the body is not JSON).
     */
    public static class CallbackRequest extends Request<CallbackResponse> {
        private final String body;
        private final Response.Listener<CallbackResponse> listener;

        public CallbackRequest(int method, String url, String body, Response.Listener<CallbackResponse> listener,
                               Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.listener = listener;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                return body == null ? null : body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            return headers;
        }

        @Override
        protected Response<CallbackResponse> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset from the Content-Type header, defaulting to UTF-8.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                HttpHeaders httpHeaders = new HttpHeaders();
                httpHeaders.setAll(response.headers);
                // The cache entry is built from the response headers, so Volley may cache this
                // response because shouldCache is left at its default.
                return Response.success(new CallbackResponse(response.statusCode, httpHeaders, parseBody(text)),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                CCLogger.error(TAG, "parseNetworkResponse", e.getLocalizedMessage(), e);
                // An unsupported charset is delivered to the error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(CallbackResponse response) {
            // A null listener is allowed; the response is then dropped.
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }

    /** Parses JSON text into a JSONObject or JSONArray; other text is returned as it is. */
    static Object parseBody(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        // Only text that starts with { or [ after trimming is tried as JSON: "[1,2]" gives a
        // JSONArray, "OK" is returned as the string "OK".
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return new JSONTokener(trimmed).nextValue();
            } catch (JSONException e) {
                // Invalid JSON such as "{bad" is logged and returned as plain text.
                CCLogger.warn(TAG, "parseBody", "body is not valid JSON: " + e.getLocalizedMessage());
            }
        }
        // Returns the original untrimmed text, not the trimmed copy.
        return text;
    }
}
