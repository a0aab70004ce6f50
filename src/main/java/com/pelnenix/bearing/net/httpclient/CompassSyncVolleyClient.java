/*
 * Each public method passes its verb to execute. execute wraps the request in a RequestFuture,
 * puts it on the shared queue and blocks until it finishes. The outcome becomes a
 * CompassHttpResult in one of three ways. A response Volley accepted goes through fromResponse,
 * which parses the body. A response Volley reported as an error goes through fromError. Timeouts,
 * interrupts and failures without any response go through connectError with status 0.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocking hub client built on Volley. It has its own queue whose results are delivered on a
 * background thread, so a call never waits for the main thread. Call it off the main thread.
 */
public class CompassSyncVolleyClient {
    private static final String TAG = CompassSyncVolleyClient.class.getSimpleName();
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * Static, so every client instance shares one queue; it is created on first use and never
     * stopped.
     */
    private static RequestQueue queue;

    /**
     * synchronized so that concurrent first calls start only one queue; it has no cache and two
     * network threads, so at most two requests run at once.
     */
    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2,
                    new ExecutorDelivery(Executors.newSingleThreadExecutor()));
            queue.start();
        }
        return queue;
    }

    public CompassHttpResult getWithResult(String url) {
        return execute(Request.Method.GET, url, null);
    }

    public CompassHttpResult putWithResult(String url, JSONObject data) {
        return execute(Request.Method.PUT, url, data);
    }

    public CompassHttpResult postWithResult(String url, JSONObject data) {
        return execute(Request.Method.POST, url, data);
    }

    public CompassHttpResult deleteWithResult(String url, JSONObject data) {
        return execute(Request.Method.DELETE, url, data);
    }

    private CompassHttpResult execute(int method, String url, JSONObject data) {
        RequestFuture<NetworkResponse> future = RequestFuture.newFuture();
        RawRequest request = new RawRequest(method, url,
                data == null ? null : JSONObjectInstrumentation.toString(data), future, future);
        // One attempt with a 30000 ms timeout: zero retries, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_SECONDS * 1000, 0, 1f));
        // Links the future to the request, so cancelling the future cancels the request.
        future.setRequest(request);
        getQueue().add(request);

        try {
            // Waits 35 seconds, five more than Volley's own timeout, so a slow request normally
            // fails with Volley's timeout error rather than a TimeoutException here.
            NetworkResponse response = future.get(TIMEOUT_SECONDS + 5, TimeUnit.SECONDS);
            return fromResponse(response);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A VolleyError with a networkResponse means the server answered with a status Volley
            // treats as an error.
            if (cause instanceof VolleyError && ((VolleyError) cause).networkResponse != null) {
                return fromError(((VolleyError) cause).networkResponse, cause);
            }
            // No server response at all; when the wrapper has no cause, the wrapper itself is
            // reported.
            return connectError(cause != null ? cause : e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return connectError(e);
        } catch (TimeoutException e) {
            return connectError(e);
        }
    }

    private static String bodyOf(NetworkResponse response) {
        if (response.data == null) {
            return null;
        }
        try {
            // The charset comes from the Content-Type header, defaulting to UTF-8; an unsupported
            // charset falls back to the platform default.
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    private static HttpHeaders headersOf(NetworkResponse response) {
        HttpHeaders headers = new HttpHeaders();
        // Volley's header map holds one value per name, so each list here has a single entry.
        headers.setAll(response.headers);
        return headers;
    }

    private CompassHttpResult fromResponse(NetworkResponse response) {
        String body = bodyOf(response);
        Result result = null;
        HubError error = null;
        // A null or blank body produces neither a result nor an error, only the status and
        // headers.
        if (body != null && body.trim().length() > 0) {
            try {
                result = Result.fromContent(body, "application/json");
            } catch (ResultException e) {
                // A body that Result cannot read becomes a HubError, while the status code stays
                // the response's own.
                error = CompassHttpClient.parseError(body, e);
            } catch (IllegalArgumentException e) {
                error = CompassHttpClient.parseError(body, e);
            }
        }
        return new CompassHttpResult(response.statusCode, headersOf(response), result, error);
    }

    private CompassHttpResult fromError(NetworkResponse response, Throwable cause) {
        // A 304 gets its own not-modified error instead of having its body parsed.
        HubError error = response.statusCode == 304
                ? CompassHttpClient.parseErrorNotModified(304)
                : CompassHttpClient.parseError(response.statusCode, bodyOf(response), cause);
        // When no HubError can be built from the response, a plain one carrying the raw body is
        // used.
        if (error == null) {
            error = new HubError();
            error.setHubErrorMessage(bodyOf(response));
        }
        // The headers are attached to the error and also returned as the result's headers.
        error.setHeaders(headersOf(response));
        return new CompassHttpResult(response.statusCode, error.getHeaders(), null, error);
    }

    private CompassHttpResult connectError(Throwable cause) {
        CCLogger.warn(TAG, "execute", "request failed: " + cause);
        HubError error = new HubError();
        // Status 0 and null headers mark that no HTTP response was received.
        error.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
        error.setHubErrorMessage(cause.getLocalizedMessage());
        return new CompassHttpResult(0, null, null, error);
    }

    /** Sends an optional JSON body and hands back the raw network response. */
    private static class RawRequest extends Request<NetworkResponse> {
        private final String body;
        private final Response.Listener<NetworkResponse> listener;

        RawRequest(int method, String url, String body, Response.Listener<NetworkResponse> listener,
                   Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.listener = listener;
            // Caching is off, and parseNetworkResponse passes no cache entry either.
            setShouldCache(false);
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            try {
                // A null body sends no request body, as for GET.
                return body == null ? null : body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Replaces Volley's default headers, so Accept is the only header sent.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            return headers;
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            // No parsing here; the raw response goes straight to the future.
            return Response.success(response, null);
        }

        @Override
        protected void deliverResponse(NetworkResponse response) {
            listener.onResponse(response);
        }
    }
}
