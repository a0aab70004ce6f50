/*
 * Builds the register and unregister requests for one event and queues them. registrationsUrl
 * gives both the shared base path, and send owns the queueing and the logging of the outcome.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the hub that this device holds (register) or no longer holds (unregister) an event:
 * POST /v3/events/{oid}/registrations {"udid","platform"} and
 * DELETE /v3/events/{oid}/registrations/{udid}. Both are sent in the background; a failure is
 * only logged.
 */
public class EventRegistration {
    private static final String TAG = EventRegistration.class.getSimpleName();

    /**
     * Set once. A null or empty oid makes both register and unregister return without sending
     * anything.
     */
    private final String eventOid;

    public EventRegistration(String eventOid) {
        this.eventOid = eventOid;
    }

    public void register() {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // The device UDID names this device's registration, and unregister later appends the
            // same UDID to the path to address it.
            body.put("udid", WebServiceClientHelper.getInstance().getDeviceUdid());
            body.put("platform", "android");
        } catch (JSONException e) {
            CCLogger.error(TAG, "register", e.getLocalizedMessage(), e);
        }
        send(Request.Method.POST, registrationsUrl().toString(), body);
    }

    public void unregister() {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        CompassUriBuilder builder = registrationsUrl();
        // The DELETE path is the registrations path plus the device UDID, and no body goes with
        // it.
        builder.appendPath(WebServiceClientHelper.getInstance().getDeviceUdid());
        send(Request.Method.DELETE, builder.toString(), null);
    }

    /**
     * Returns a fresh builder on each call, so unregister can append the UDID without changing the
     * URL register uses. The base is the v3 events URL, followed by the oid and then
     * registrations.
     */
    private CompassUriBuilder registrationsUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(eventOid).appendPath("registrations");
        return builder;
    }

    /**
     * The request is added to the shared network queue and the method returns at once, and url is
     * final so the callback can log it. Success logs the status code and failure logs the hub
     * error; neither result reaches the caller.
     */
    private void send(int method, final String url, JSONObject body) {
        NetworkQueue.getInstance().addToRequestQueue(CallbackRequestFactory.createRequest(method, url,
                new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                    }

                    @Override
                    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                        CCLogger.log(TAG, "send", String.format("%s -> %s", url, statusCode));
                    }

                    @Override
                    public void didFinishWithError(HubError hubError) {
                        CCLogger.warn(TAG, "send", String.format("%s failed: %s", url, hubError));
                    }
                }, body));
    }
}
