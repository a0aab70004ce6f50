package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Receives the outcome of a hub request.
 */
public interface HttpClientResultCallback {

    void didStartRequest();

    /** result is the parsed body: a JSONObject, a JSONArray or another value. */
    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError hubError);
}
