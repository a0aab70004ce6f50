/* Part of the hub stand-in (stands in for the hub's event messages): the messages the organizer
   published to an event's attendees - the sample ones (events/<oid>.json "notifications") and those
   posted on the server since (HubServer.publishNotification) - once their publish time has come. */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class NotificationArea extends Area {

    NotificationArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", "/v3/events/([^/]+)/notifications", this::list);
    }

    /**
     * GET /v3/events/{event}/notifications[?since=..]: [{"oid", "message", "notification_url",
     * "published_at"}], newest first; with since, only those published at or after it.
     */
    private void list(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> doc = eventOr404(request, eventOid);
        if (doc == null) return;
        String now = SyncArea.normalize(HubServer.utc(new Date()));
        String since = request.query("since") != null ? SyncArea.normalize(request.query("since")) : null;
        List<Map<String, Object>> messages = new ArrayList<>();
        List<Object> sample = Json.arr(doc.get("notifications"));
        if (sample != null) {
            for (Object item : sample) messages.add(Json.obj(item));
        }
        messages.addAll(store.findAll("notifications", "event_oid", eventOid));

        List<Map<String, Object>> published = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            String at = Json.str(message.get("published_at"));
            if (at == null ? since == null
                    : SyncArea.normalize(at).compareTo(now) <= 0 && (since == null || SyncArea.normalize(at).compareTo(since) >= 0)) {
                published.add(Json.map("oid", message.get("oid"), "message", message.get("message"),
                        "notification_url", message.get("notification_url"), "published_at", at));
            }
        }
        published.sort((a, b) -> SyncArea.normalize(String.valueOf(b.get("published_at"))).compareTo(SyncArea.normalize(String.valueOf(a.get("published_at")))));
        request.json(200, published);
    }

    /** Stores a message published now to the event's attendees; returns it. */
    static Map<String, Object> publish(Store store, String eventOid, String message, String url) {
        Map<String, Object> notification = Json.map("oid", Store.newOid(), "event_oid", eventOid, "message", message,
                "notification_url", url, "published_at", HubServer.utc(new Date()));
        store.add("notifications", notification);
        return notification;
    }
}
