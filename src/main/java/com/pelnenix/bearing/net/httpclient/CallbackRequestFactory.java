/*
 * Builds a Volley NetworkQueue.CallbackRequest whose listeners forward its outcome to an
 * HttpClientResultCallback. A successful CallbackResponse is passed on as status code, headers and
 * result. A VolleyError becomes a HubError carrying headers, message and a code chosen from the
 * HTTP status. Both listeners do nothing when the delegate is null.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class CallbackRequestFactory {

    public static NetworkQueue.CallbackRequest createRequest(int method, String url, HttpClientResultCallback delegate, JSONObject jsonObject) {

        Response.Listener<CallbackResponse> listener = new Response.Listener<CallbackResponse> () {
            @Override
            public void onResponse(CallbackResponse response) {
                // A null response is dropped, so the delegate gets neither a success nor an error
                // call for it.
                if (delegate != null && response != null) {
                    delegate.didFinishRequest(response.statusCode, response.headers, response.result);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (delegate != null) {

                    HubError hError =  new HubError();

                    if (null == error)
                    {
                        hError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        hError.setHubErrorMessage("Unknown error");

                        delegate.didFinishWithError(hError);
                    }
                    else
                    {
                        // Timeouts and connection failures carry no network response
                        HttpHeaders httpHeaders = new HttpHeaders();
                        if (error.networkResponse != null) {
                            httpHeaders.setAll(error.networkResponse.headers);
                        }
                        hError.setHeaders(httpHeaders);

                        hError.setHubErrorMessage(error.getMessage());

                        // With no network response the status is taken as 0, which falls through
                        // to GENERIC_EXCEPTION, as any status other than 401 or 403 does.
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        // Here 403 maps to ERROR_PROCESSING_ITEM and 401 only sets
                        // UNAUTHORIZED_REQUEST; CompassHttpClient.parseError maps 422 instead and
                        // also runs logout cleanup on 401.
                        if (403 ==  statusCode) {
                            hError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                        }
                        else if (401 == statusCode) {
                            hError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                        }
                        else {
                            hError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        }

                        delegate.didFinishWithError(hError);
                    }
                }
            }
        };

        // The body is serialized to a string once, when the request is created; a null jsonObject
        // gives a request with a null body.
        return new NetworkQueue.CallbackRequest(method, url, (jsonObject != null ? JSONObjectInstrumentation.toString(jsonObject) : null), listener, errorListener);
    }

}
