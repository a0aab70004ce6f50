/* Part of the hub stand-in (stands in for the hub's contact sharing between attendees): a signed-in
   user asks to share contacts with another attendee (by the attendee's contact id); the other
   attendee, if a user, gets a pending request to accept or ignore; each side's contact list shows
   the shares with their state. */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class ContactArea extends Area {

    private static final String CONTACTS = "/v3/events/([^/]+)/contacts";

    ContactArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", CONTACTS, this::list);
        hub.route("POST", CONTACTS + "/share/([^/]+)", this::share);
        hub.route("PUT", CONTACTS + "/accept/([^/]+)", (request, path) -> answer(request, path, "accepted"));
        hub.route("PUT", CONTACTS + "/ignore/([^/]+)", (request, path) -> answer(request, path, "ignored"));
        hub.route("GET", CONTACTS + "/([^/]+)/social_connections", this::connections);
        hub.route("POST", CONTACTS + "/([^/]+)/social_connections", this::connect);
    }

    /**
     * GET /v3/events/{event}/contacts/{contact oid}/social_connections?access_token=..:
     * [{"service", "status", "profile_url"}] - the user's connection requests to that contact.
     */
    private void connections(Request request, Matcher path) throws IOException {
        if (eventOr404(request, path.group(1)) == null) return;
        Map<String, Object> user = userOr401(request);
        if (user == null) return;
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> c : userConnections(user, path.group(1), path.group(2))) {
            answer.add(Json.map("service", c.get("service"), "status", c.get("status"), "profile_url", c.get("profile_url")));
        }
        request.json(200, answer);
    }

    /**
     * POST the same URL {"social_connection": {"service", "message"}, "access_token"}: asks to
     * connect on that service (status "requested"); answers {"social_connection": {...}}.
     */
    private void connect(Request request, Matcher path) throws IOException {
        if (eventOr404(request, path.group(1)) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get("social_connection"));
        String service = given != null ? Json.str(given.get("service")) : null;
        if (service == null) {
            request.error(422, "invalid", "social_connection.service is required.");
            return;
        }
        Map<String, Object> connection;
        synchronized (store) {
            connection = null;
            for (Map<String, Object> c : userConnections(user, path.group(1), path.group(2))) {
                if (service.equals(c.get("service"))) connection = c;
            }
            if (connection == null) {
                connection = Json.map("event_oid", path.group(1), "user_oid", user.get("oid"), "contact_oid", path.group(2),
                        "service", service, "status", "requested", "profile_url", null);
                store.list("social_connections").add(connection);
            }
            connection.put("message", given.get("message"));
            connection.put("updated_at", HubServer.utc(new Date()));
            store.save();
        }
        request.json(201, Json.map("social_connection", Json.map("service", connection.get("service"),
                "status", connection.get("status"), "profile_url", connection.get("profile_url"))));
    }

    private List<Map<String, Object>> userConnections(Map<String, Object> user, String eventOid, String contactOid) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : store.findAll("social_connections", "user_oid", user.get("oid"))) {
            if (eventOid.equals(c.get("event_oid")) && contactOid.equals(c.get("contact_oid"))) found.add(c);
        }
        return found;
    }

    /**
     * GET /v3/events/{event}/contacts?access_token=..: {"contacts": [..]} - the shares the user
     * sent ("shared", the contact as sent, with the share's status) and those sent to the user
     * ("received", the sender as an attendee; oid is the share's, for accept/ignore).
     */
    private void list(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> user = userOr401(request);
        if (user == null) return;
        List<Object> contacts = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> share : store.findAll("contact_shares", "event_oid", eventOid)) {
                if (user.get("oid").equals(share.get("from_user_oid"))) {
                    contacts.add(senderView(share));
                } else if (AttendeeArea.contactId(user).equals(share.get("to_contact_id"))) {
                    contacts.add(receiverView(share));
                }
            }
        }
        request.json(200, Json.map("contacts", contacts));
    }

    /**
     * POST /v3/events/{event}/contacts/share/{contact id} {"contact": {...}}: {"contact": {...,
     * status "pending"}}.
     */
    private void share(Request request, Matcher path) throws IOException {
        if (eventOr404(request, path.group(1)) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> contact = Json.obj(fields.get("contact"));
        String now = HubServer.utc(new Date());
        Map<String, Object> share = Json.map("oid", Store.newOid(), "event_oid", path.group(1),
                "from_user_oid", user.get("oid"), "to_contact_id", path.group(2), "contact", contact,
                "status", "pending", "created_at", now, "updated_at", now);
        store.add("contact_shares", share);
        request.json(201, Json.map("contact", senderView(share)));
    }

    /**
     * PUT .../accept/{oid} and .../ignore/{oid}: the receiver answers the share request with that
     * oid: {"contact": {...}}.
     */
    private void answer(Request request, Matcher path, String status) throws IOException {
        Map<String, Object> user = signedInUser(request, request.fields());
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        synchronized (store) {
            Map<String, Object> share = store.find("contact_shares", "oid", path.group(2));
            if (share == null || !path.group(1).equals(share.get("event_oid"))
                    || !AttendeeArea.contactId(user).equals(share.get("to_contact_id"))) {
                request.error(404, "not_found", "No share request " + path.group(2) + " for this user");
                return;
            }
            share.put("status", status);
            share.put("updated_at", HubServer.utc(new Date()));
            store.save();
            request.json(200, Json.map("contact", receiverView(share)));
        }
    }

    /** The contact as the sender sent it, with the share's status. */
    private static Map<String, Object> senderView(Map<String, Object> share) {
        Map<String, Object> json = new LinkedHashMap<>();
        Map<String, Object> contact = Json.obj(share.get("contact"));
        if (contact != null) json.putAll(contact);
        if (json.get("oid") == null) json.put("oid", share.get("oid"));
        json.put("contact_id", share.get("to_contact_id"));
        json.put("status", share.get("status"));
        json.put("shared_or_received", "shared");
        json.put("updated_at", share.get("updated_at"));
        return json;
    }

    /** The sender, as the receiver sees the request. */
    private Map<String, Object> receiverView(Map<String, Object> share) {
        Map<String, Object> sender = store.getUser(Json.str(share.get("from_user_oid")));
        Map<String, Object> json = Json.map("oid", share.get("oid"),
                "first_name", sender.get("first_name"), "last_name", sender.get("last_name"),
                "job_title", sender.get("job_title"), "organization_name", sender.get("organization_name"),
                "email", sender.get("email"), "ident", sender.get("ident"), "contact_id", AttendeeArea.contactId(sender),
                "avatar_url", AccountArea.avatarUrl(hub, sender));
        json.put("status", share.get("status"));
        json.put("shared_or_received", "received");
        json.put("updated_at", share.get("updated_at"));
        return json;
    }
}
