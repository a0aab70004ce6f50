package com.pelnenix.bearing.net.httpclient;

/**
 * The outcome of a {@link NetworkQueue.CallbackRequest}: status, headers and the parsed body.
 */
public class CallbackResponse {
    public final int statusCode;
    public final HttpHeaders headers;
    public final Object result;

    public CallbackResponse(int statusCode, HttpHeaders headers, Object result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }
}
