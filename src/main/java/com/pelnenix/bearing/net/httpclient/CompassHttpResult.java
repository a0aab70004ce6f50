/*
 * Holds a synchronous hub call's result. A failed connection has status 0 and null headers. An
 * HTTP error carries only the error. A success has a parsed result, an error when its body failed
 * to parse, or neither when the body was empty.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

/**
 * Outcome of a synchronous hub request: the parsed result or the error, with status and headers.
 */
public class CompassHttpResult {
    private final int statusCode;
    private final HttpHeaders headers;
    private final Result result;
    private final HubError error;

    public CompassHttpResult(int statusCode, HttpHeaders headers, Result result, HubError error) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public Result getResult() {
        return result;
    }

    public HubError getError() {
        return error;
    }
}
