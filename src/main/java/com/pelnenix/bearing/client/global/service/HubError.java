/*
 * Carries a hub failure as a checked exception whose details are set through setters after
 * construction. Callers read the code, the hub's text and the response headers back through the
 * getters.
 */
package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * An error reported by (or on the way to) the hub: a code, the hub's message and the response
 * headers.
 */
public class HubError extends Exception {

    public enum HubErrorCode {
        GENERIC_EXCEPTION,
        CONNECT_EXCEPTION,
        DEVICE_OFFLINE,
        UNAUTHORIZED_REQUEST,
        ERROR_PROCESSING_ITEM,
        ITEM_NOT_FOUND,
        NOT_MODIFIED
    }

    /**
     * Stays GENERIC_EXCEPTION unless setStatusCode replaces it, so getMessage never sees a null
     * code from a fresh instance.
     */
    private HubErrorCode statusCode = HubErrorCode.GENERIC_EXCEPTION;
    private String hubErrorMessage;
    private HttpHeaders headers;

    public HubError() {
        super();
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    @Override
    public String getMessage() {
        // Falls back to the code's enum name when the hub sent no text. For example, an error with
        // only DEVICE_OFFLINE set reports "DEVICE_OFFLINE".
        return hubErrorMessage != null ? hubErrorMessage : String.valueOf(statusCode);
    }

    @Override
    public String toString() {
        // A missing hub message is printed as "null" here, unlike getMessage.
        return "HubError[" + statusCode + ": " + hubErrorMessage + "]";
    }
}
