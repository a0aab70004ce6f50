/* Part of the hub stand-in (stands in for the hub's push registry): the events whose push messages a
   device's push token is subscribed to. Push messages themselves are handed to the app by the test
   or the start, not sent from here. */
package hub;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

final class PushArea extends Area {

    PushArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("POST", "/v3/events/([^/]+)/push_subscriptions", this::subscribe);
        hub.route("DELETE", "/v3/events/([^/]+)/push_subscriptions/([^/]+)", this::unsubscribe);
    }

    /** POST /v3/events/{event}/push_subscriptions {"push_subscription": {"token", "platform"}}. */
    private void subscribe(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> given = Json.obj(request.fields().get("push_subscription"));
        String token = given != null ? Json.str(given.get("token")) : null;
        if (token == null || token.isEmpty()) {
            request.error(422, "invalid", "push_subscription.token is required.");
            return;
        }
        Map<String, Object> subscription;
        synchronized (store) {
            subscription = subscription(eventOid, token);
            if (subscription == null) {
                subscription = Json.map("event_oid", eventOid, "token", token, "platform", given.get("platform"),
                        "created_at", HubServer.utc(new java.util.Date()));
                store.add("push_subscriptions", subscription);
            }
        }
        request.json(201, Json.map("push_subscription", subscription));
    }

    /** DELETE /v3/events/{event}/push_subscriptions/{token}. */
    private void unsubscribe(Request request, Matcher path) throws IOException {
        synchronized (store) {
            Map<String, Object> subscription = subscription(path.group(1), path.group(2));
            if (subscription == null) {
                request.error(404, "not_found", "No subscription of " + path.group(2));
                return;
            }
            store.list("push_subscriptions").remove(subscription);
            store.save();
        }
        request.json(200, Json.map());
    }

    private Map<String, Object> subscription(String eventOid, String token) {
        for (Map<String, Object> s : store.findAll("push_subscriptions", "token", token)) {
            if (eventOid.equals(s.get("event_oid"))) return s;
        }
        return null;
    }
}
