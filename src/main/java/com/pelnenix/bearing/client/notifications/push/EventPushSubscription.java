package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResponseHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events whose push messages this device receives. Each subscription is kept on the device
 * and sent to the hub with the device's push token:
 * POST /v3/events/{oid}/push_subscriptions {"push_subscription": {"token": .., "platform": "android"}}
 * and DELETE /v3/events/{oid}/push_subscriptions/{token} to end it.
 */
public class EventPushSubscription {

    private static final String TAG = EventPushSubscription.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private static final String PREFERENCES_NAME = "event_push_subscriptions";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_FIRST_OPEN_DONE = "first_open_done";

    private SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private String getToken() {
        return new SnsPushProvider(ApplicationDelegate.getContext()).getToken();
    }

    private synchronized Set<String> getSubscribedEventOids() {
        return new HashSet<String>(prefs().getStringSet(KEY_EVENTS, new HashSet<String>()));
    }

    private synchronized void setSubscribed(String eventOid, boolean subscribed) {
        Set<String> oids = getSubscribedEventOids();
        if (subscribed) {
            oids.add(eventOid);
        } else {
            oids.remove(eventOid);
        }
        prefs().edit().putStringSet(KEY_EVENTS, oids).commit();
    }

    public boolean hasEventSubscription(String eventOid) {
        return !TextUtils.isEmpty(eventOid) && getSubscribedEventOids().contains(eventOid);
    }

    /**
     * True until the first subscribeAll has run on this device.
     */
    public boolean isFirstOpen() {
        return !prefs().getBoolean(KEY_FIRST_OPEN_DONE, false);
    }

    /**
     * Subscribes every downloaded event.
     */
    public void subscribeAll() {
        prefs().edit().putBoolean(KEY_FIRST_OPEN_DONE, true).commit();
        List<Event> events = Event.getDownloadedEvents();
        if (events != null) {
            for (Event event : events) {
                if (event != null) {
                    subscribe(event.getOid());
                }
            }
        }
    }

    /**
     * Ends every subscription; then runs once the hub has answered each DELETE (at once when none
     * is sent), so a POST sent by it cannot land before the DELETE of the same token.
     */
    public void unsubscribeAll(final Runnable then) {
        Set<String> eventOids = getSubscribedEventOids();
        final AtomicInteger pending = new AtomicInteger(eventOids.size() + 1);
        Runnable answered = new Runnable() {
            @Override
            public void run() {
                if (pending.decrementAndGet() == 0) {
                    then.run();
                }
            }
        };
        for (String eventOid : eventOids) {
            unsubscribe(eventOid, answered);
        }
        answered.run();
    }

    /**
     * Records the subscription and sends it to the hub; without a token only the record is kept,
     * and subscribeAll sends it once the token is there.
     */
    public void subscribe(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        setSubscribed(eventOid, true);
        String token = getToken();
        if (token == null) {
            return;
        }
        try {
            JSONObject subscription = new JSONObject();
            subscription.put("token", token);
            subscription.put("platform", "android");
            JSONObject body = new JSONObject();
            body.put("push_subscription", subscription);
            CompassHttpClient.getInstance().post(subscriptionsUrl(eventOid).toString(), body, new LoggingCallback("subscribe " + eventOid, null));
        } catch (JSONException e) {
            CCLogger.error(TAG, "subscribe", e.getMessage(), e);
        }
    }

    public void unsubscribe(String eventOid) {
        unsubscribe(eventOid, null);
    }

    /**
     * answered, when given, runs once the hub has answered the DELETE, or at once when none is sent.
     */
    private void unsubscribe(String eventOid, Runnable answered) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        setSubscribed(eventOid, false);
        String token = getToken();
        if (token == null) {
            if (answered != null) {
                answered.run();
            }
            return;
        }
        String url = subscriptionsUrl(eventOid).appendPath(token).toString();
        CompassHttpClient.getInstance().delete(url, new CompassHttpResponseHandler(new LoggingCallback("unsubscribe " + eventOid, answered), url));
    }

    private static CompassUriBuilder subscriptionsUrl(String eventOid) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(eventOid);
        builder.appendPath("push_subscriptions");
        return builder;
    }

    private static class LoggingCallback implements HttpClientResultCallback {
        private final String action;
        private final Runnable answered;

        LoggingCallback(String action, Runnable answered) {
            this.action = action;
            this.answered = answered;
        }

        @Override
        public void didStartRequest() {
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            if (DEBUG) CCLogger.log(TAG, action, "done, status " + statusCode);
            if (answered != null) {
                answered.run();
            }
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            CCLogger.warn(TAG, action, "failed: " + hubError);
            if (answered != null) {
                answered.run();
            }
        }
    }
}
