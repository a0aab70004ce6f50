package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.net.Uri;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the requests that could not reach the hub. While it runs it checks the queue every 30
 * seconds and, when the device is online and a user is signed in, sends the queued requests in
 * order, adding the access token (in the body, or as a parameter of a DELETE). A request the hub
 * answers is dropped from the queue, as is one it answers ITEM_NOT_FOUND; any other failure stops
 * the round and is tried again later. The queue outlives the thread, so a new thread goes on with
 * it.
 */
public class UpSyncClientThread extends Thread {

    private static final String TAG = UpSyncClientThread.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(30);

    private static final UpSyncCache cache = new UpSyncCache();

    private volatile boolean syncing;

    /**
     * The queued requests, oldest first.
     */
    public static class UpSyncCache {
        private final ConcurrentLinkedQueue<QueuedShareItem> items = new ConcurrentLinkedQueue<QueuedShareItem>();

        public void enqueue(QueuedShareItem item) {
            if (item != null) {
                items.add(item);
                if (DEBUG) CCLogger.log(TAG, "enqueue", item.toString());
            }
        }

        public QueuedShareItem peek() {
            return items.peek();
        }

        public void remove(QueuedShareItem item) {
            items.remove(item);
        }

        public int size() {
            return items.size();
        }
    }

    public UpSyncClientThread() {
        super("UpSyncThread");
    }

    public UpSyncCache getUpSyncCache() {
        return cache;
    }

    /** True while queued requests are being sent. */
    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                if (cache.size() > 0 && AuthenticationHelper.isAuthenticated() && NetworkAvailabilityCheck.isNetworkAvailable()) {
                    syncing = true;
                    try {
                        sendQueued();
                    } finally {
                        syncing = false;
                    }
                }
                Thread.sleep(INTERVAL);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Sends queued requests until the queue is empty or one fails.
     */
    void sendQueued() {
        QueuedShareItem item;
        while (!isInterrupted() && (item = cache.peek()) != null) {
            CompassHttpResult result = send(item);
            HubError error = result != null ? result.getError() : null;
            if (result != null && error == null) {
                cache.remove(item);
                applyResult(item, result.getResult() != null ? result.getResult().getObject() : null);
            } else if (error != null && error.getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND) {
                cache.remove(item);
            } else {
                CCLogger.warn(TAG, "sendQueued", "will retry " + item + ": " + error);
                return;
            }
        }
    }

    private CompassHttpResult send(QueuedShareItem item) {
        String token = AuthenticationHelper.getLocalAccessToken();
        CompassHttpClient client = CompassHttpClient.getInstance();
        try {
            JSONObject body = item.getBody() != null ? new JSONObject(item.getBody().toString()) : new JSONObject();
            switch (item.getMethod()) {
                case DELETE:
                    String url = item.getUrl() + (item.getUrl().contains("?") ? "&" : "?") + "access_token=" + Uri.encode(token);
                    return client.synchronousDelete(url, null);
                case PUT:
                    body.put("access_token", token);
                    return client.synchronousPut(item.getUrl(), body);
                case POST:
                default:
                    body.put("access_token", token);
                    return client.synchronousPost(item.getUrl(), body);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "send", "could not build the body of " + item, e);
            return null;
        }
    }

    /**
     * A like answered by the hub brings the stored feed row up to date.
     */
    private void applyResult(QueuedShareItem item, Object result) {
        if (result instanceof JSONObject && item.getOid() != null && item.getTableName() != null) {
            FeedItem feedItem = FeedItem.findInTable(item.getTableName(), item.getOid());
            if (feedItem != null) {
                feedItem.setLikes((JSONObject) result);
                feedItem.save();
            }
        }
    }
}
