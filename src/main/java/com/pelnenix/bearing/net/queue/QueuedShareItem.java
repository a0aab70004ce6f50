package com.pelnenix.bearing.net.queue;

import org.json.JSONObject;

/**
 * A hub request kept for the upsync queue because it could not be sent: its method and URL, the
 * oid and table of the local row it changes, and an optional JSON body. The access token is added
 * when the request is sent.
 */
public class QueuedShareItem {

    public enum Method {
        POST,
        PUT,
        DELETE
    }

    private final Method method;
    private final String url;
    private final String oid;
    private final String tableName;
    private final JSONObject body;

    public QueuedShareItem(Method method, String url, String oid, String tableName) {
        this(method, url, oid, tableName, null);
    }

    public QueuedShareItem(Method method, String url, String oid, String tableName, JSONObject body) {
        this.method = method;
        this.url = url;
        this.oid = oid;
        this.tableName = tableName;
        this.body = body;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** The oid of the local row the request is about. */
    public String getOid() {
        return oid;
    }

    /** The table of the local row the request is about. */
    public String getTableName() {
        return tableName;
    }

    /** The JSON body, or null. */
    public JSONObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + url + " (" + tableName + "/" + oid + ")";
    }
}
