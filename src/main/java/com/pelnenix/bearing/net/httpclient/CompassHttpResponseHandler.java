/*
 * Adapts the async client's JSON response events to an HttpClientResultCallback. String bodies are
 * parsed to JSON and dispatched by type to onSuccess overloads, which forward status, headers and
 * value to the delegate. Failures go through CompassHttpClient's parseError methods and reach the
 * delegate as a HubError. Each handler adds itself to the static RUNNING set when constructed and
 * removes itself in onFinish, which keeps it reachable while its request runs.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CompassHttpResponseHandler extends JsonHttpResponseHandler {
    private HttpClientResultCallback _delegate;
    private HttpResultParser _parser;

    /**
     * The async client reaches a handler from the main thread through a weak reference only, so a
     * handler that nothing else holds could be collected before its answer is delivered. Running
     * handlers are held here until their onFinish.
     */
    public static final Set<AsyncHttpResponseHandler> RUNNING = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    /**
     * Adding this to RUNNING in the constructor means it is held from creation; only onFinish
     * removes it.
     */
    public CompassHttpResponseHandler(HttpClientResultCallback callback, String callbackUrl) {
        _delegate = callback;
        RUNNING.add(this);
    }


    public HttpClientResultCallback getDelegate() {
        return _delegate;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDelegate() != null) {
            getDelegate().didStartRequest();
        }
    }

    @Override
    public void onFinish() {
        RUNNING.remove(this);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (getDelegate() != null) {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAll(headers);
            getDelegate().didFinishRequest(statusCode, httpHeaders, response);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,  JSONArray response) {
        if (getDelegate() != null) {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAll(headers);
            getDelegate().didFinishRequest(statusCode, httpHeaders, response);
        }
    }

    /**
     * Receives any parsed value that is neither a JSONObject nor a JSONArray, and forwards it
     * unchanged to the delegate.
     */
    public void onSuccess(int statusCode, Header[] headers, final Object response) {
        if (getDelegate() != null) {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAll(headers);
            getDelegate().didFinishRequest(statusCode, httpHeaders, response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray jsonResponse) {
        onFailure(statusCode, !(jsonResponse instanceof JSONArray) ? jsonResponse.toString() : JSONArrayInstrumentation.toString(jsonResponse), e);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonResponse) {
        onFailure(statusCode, !(jsonResponse instanceof JSONObject) ? jsonResponse.toString() : JSONObjectInstrumentation.toString(jsonResponse), e);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        // Here the code comes from the throwable's type alone, and the raw content becomes the
        // message.
        HubError hubError = CompassHttpClient.parseError(content, error);
        if (getDelegate() != null) {
            getDelegate().didFinishWithError(hubError);
        }
    }

    public void onFailure(int statusCode, String responseBody, Throwable throwable) {
        HubError error = CompassHttpClient.parseError(statusCode, responseBody, throwable);
        if (getDelegate() != null) {
            getDelegate().didFinishWithError(error);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
        HubError error;
        // A 304 becomes NOT_MODIFIED with an empty message instead of going through body parsing.
        if (304 == statusCode) {
            // 304 Not Modified gets its own error code
            error = CompassHttpClient.parseErrorNotModified(statusCode);
        }
        else {
            // parseError returns null for statuses outside 300–600 other than 200 and 0. A 204
            // failure, for example, reaches the delegate as a null HubError.
            error = CompassHttpClient.parseError(statusCode, responseBody, e);
        }

        if (getDelegate() != null) {
            getDelegate().didFinishWithError(error);
        }
    }

    @Override
    protected Object parseResponse(String responseBody) throws JSONException {
        // If a parser is set, it post-processes the parsed value, called with status 0 and no
        // headers.
        Object toReturn =  super.parseResponse(responseBody);
        if (_parser != null) {
            toReturn = _parser.parseResponse(0, null, toReturn);
        }
        return toReturn;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        try {
            // If the body fails to parse as JSON, a success becomes a failure with the original
            // status. For example, a 200 with plain text ends as GENERIC_EXCEPTION with the
            // un-processable json message.
            handleSuccessJsonMessage(statusCode, headers, parseResponse(responseBody));
        } catch (JSONException e) {
            onFailure(statusCode, responseBody, e);
        }
    }

    protected void handleSuccessJsonMessage(int statusCode, Header[] headers, Object jsonResponse) {
        // Objects and arrays go to their typed overloads; every other value goes to the Object
        // overload.
        if (jsonResponse instanceof JSONArray || jsonResponse instanceof JSONObject) {
            if (jsonResponse instanceof JSONObject) onSuccess(statusCode, headers, (JSONObject) jsonResponse);
            else onSuccess(statusCode, headers, (JSONArray) jsonResponse);
        } else {
            onSuccess(statusCode, headers, jsonResponse);
        }
    }
}
