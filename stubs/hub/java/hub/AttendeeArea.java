/* Part of the hub stand-in (stands in for the hub's attendee services): the event's attendee list
   (sample attendees plus the users who are attendees of the event, by users.json or by joining
   through the app), joining the list, the signed-in user's groups and badge, and lead scans. */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class AttendeeArea extends Area {

    private static final int PAGE_SIZE = 25;
    private static final String EVENT = "/v3/events/([^/]+)";

    AttendeeArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", EVENT + "/attendees", this::list);
        hub.route("POST", EVENT + "/attendees", this::join);
        hub.route("GET", EVENT + "/user_aggregate", this::userAggregate);
        hub.route("GET", EVENT + "/badge", this::badge);
        hub.route("POST", EVENT + "/leads", this::lead);
    }

    /**
     * GET /v3/events/{event}/attendees?since=..&page=..&access_token=..: {"attendees": [..],
     * "next_url": ".." or null}, pages of 25; attendees who are not public are left out (but for the
     * user's own entry).
     */
    private void list(Request request, Matcher path) throws IOException {
        Map<String, Object> doc = eventOr404(request, path.group(1));
        if (doc == null) return;
        Map<String, Object> user = userOr401(request);
        if (user == null) return;

        String since = request.query("since");
        List<Map<String, Object>> visible = new ArrayList<>();
        for (Map<String, Object> attendee : attendees(hub, doc)) {
            boolean own = user.get("oid").equals(attendee.get("user_oid"));
            boolean isPublic = Json.num(attendee.get("is_public"), 1) != 0 && !Boolean.FALSE.equals(attendee.get("is_public"));
            String updated = Json.str(attendee.get("updated_at"));
            if ((own || isPublic) && (since == null || since.isEmpty() || updated == null
                    || SyncArea.normalize(updated).compareTo(SyncArea.normalize(since)) > 0)) {
                Map<String, Object> json = new LinkedHashMap<>(attendee);
                json.remove("user_oid");
                visible.add(json);
            }
        }

        int page = (int) Math.max(1, Json.num(request.query("page"), 1));
        int from = Math.min(visible.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(visible.size(), from + PAGE_SIZE);
        String next = null;
        if (to < visible.size()) {
            next = hub.getBaseUrl() + "/v3/events/" + path.group(1) + "/attendees?page=" + (page + 1)
                    + (since != null ? "&since=" + since : "") + "&access_token=" + request.accessToken();
        }
        request.json(200, Json.map("attendees", new ArrayList<Object>(visible.subList(from, to)), "next_url", next));
    }

    /** POST /v3/events/{event}/attendees?access_token=.. {"attendee": {"is_public"}}: the user joins the list. */
    private void join(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get("attendee"));
        boolean isPublic = given == null || !Boolean.FALSE.equals(given.get("is_public"));
        synchronized (store) {
            Map<String, Object> registration = registration(store, eventOid, Json.str(user.get("oid")));
            if (registration == null) {
                registration = Json.map("event_oid", eventOid, "user_oid", user.get("oid"));
                store.list("attendees").add(registration);
            }
            registration.put("is_public", isPublic);
            registration.put("updated_at", HubServer.utc(new Date()));
            store.save();
            Map<String, Object> attendee = attendeeOfUser(hub, user, eventOid, isPublic, Json.str(registration.get("updated_at")));
            attendee.remove("user_oid");
            request.json(201, Json.map("attendee", attendee));
        }
    }

    /** GET /v3/events/{event}/user_aggregate?access_token=..: {"user_groups": [oid, ..]}. */
    private void userAggregate(Request request, Matcher path) throws IOException {
        if (eventOr404(request, path.group(1)) == null) return;
        Map<String, Object> user = userOr401(request);
        if (user == null) return;
        Map<String, Object> groups = Json.obj(user.get("user_groups"));
        List<Object> eventGroups = groups != null ? Json.arr(groups.get(path.group(1))) : null;
        request.json(200, Json.map("user_groups", eventGroups != null ? eventGroups : new ArrayList<Object>()));
    }

    /**
     * GET /v3/events/{event}/badge?access_token=..: {"badge": {"name", "code"}}; the code is issued
     * on the first request and kept.
     */
    private void badge(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> user = userOr401(request);
        if (user == null) return;
        synchronized (store) {
            request.json(200, Json.map("badge", Json.map("name", GameArea.fullName(user),
                    "code", badgeCode(store, eventOid, Json.str(user.get("oid"))))));
        }
    }

    /**
     * POST /v3/events/{event}/leads?access_token=.. {"lead": {oid, raw_code, scanned_at, notes}}:
     * keeps the scan and answers {"lead": {..., first_name, last_name, organization_name, email}}
     * for the attendee whose badge code, contact id or email the code is (unknown codes keep
     * those null).
     */
    private void lead(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> doc = eventOr404(request, eventOid);
        if (doc == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get("lead"));
        String rawCode = given != null ? Json.str(given.get("raw_code")) : null;
        if (rawCode == null) {
            request.error(422, "invalid", "lead.raw_code is required.");
            return;
        }
        Map<String, Object> lead = new LinkedHashMap<>(given);
        lead.put("first_name", null);
        lead.put("last_name", null);
        lead.put("organization_name", null);
        lead.put("email", null);
        synchronized (store) {
            for (Map<String, Object> attendee : attendees(hub, doc)) {
                String userOid = Json.str(attendee.get("user_oid"));
                boolean byBadge = userOid != null && rawCode.equals(existingBadgeCode(store, eventOid, userOid));
                if (byBadge || rawCode.equals(attendee.get("contact_id")) || rawCode.equalsIgnoreCase(Json.str(attendee.get("email")))) {
                    for (String column : new String[] {"first_name", "last_name", "organization_name", "email"}) {
                        lead.put(column, attendee.get(column));
                    }
                }
            }
            Map<String, Object> stored = new LinkedHashMap<>(lead);
            stored.put("event_oid", eventOid);
            stored.put("gatherer_oid", user.get("oid"));
            stored.put("received_at", HubServer.utc(new Date()));
            store.add("leads", stored);
        }
        request.json(201, Json.map("lead", lead));
    }

    // ---- attendees ----

    /**
     * The event's attendees: the sample rows, then each user who is an attendee of the event
     * (users.json "events" entry with attendee true, or joined through the app). User entries
     * carry user_oid (not sent to the app).
     */
    static List<Map<String, Object>> attendees(HubServer hub, Map<String, Object> doc) {
        Store store = hub.store();
        String eventOid = Json.str(Json.obj(doc.get("event")).get("oid"));
        List<Map<String, Object>> attendees = new ArrayList<>(SyncArea.rows(store, doc, "attendees"));
        synchronized (store) {
            for (Map<String, Object> user : store.getUsers()) {
                Map<String, Object> registration = registration(store, eventOid, Json.str(user.get("oid")));
                if (registration != null) {
                    attendees.add(attendeeOfUser(hub, user, eventOid, !Boolean.FALSE.equals(registration.get("is_public")),
                            Json.str(registration.get("updated_at"))));
                } else if (seededAttendee(user, eventOid)) {
                    Map<String, Object> event = Json.obj(doc.get("event"));
                    attendees.add(attendeeOfUser(hub, user, eventOid, true, Json.str(event.get("updated_at"))));
                }
            }
        }
        return attendees;
    }

    static Map<String, Object> attendeeOfUser(HubServer hub, Map<String, Object> user, String eventOid, boolean isPublic, String updatedAt) {
        return Json.map("oid", "att-" + eventOid + "-" + user.get("oid"), "user_oid", user.get("oid"),
                "first_name", user.get("first_name"), "last_name", user.get("last_name"),
                "job_title", user.get("job_title"), "organization_name", user.get("organization_name"),
                "email", user.get("email"), "ident", user.get("ident"), "contact_id", contactId(user),
                "avatar_url", AccountArea.avatarUrl(hub, user), "is_public", isPublic ? 1 : 0, "updated_at", updatedAt);
    }

    /** The contact id other attendees share contacts with this user by. */
    static String contactId(Map<String, Object> user) {
        return "ct-" + user.get("oid");
    }

    /** The user's join of the event through the app, or null. */
    static Map<String, Object> registration(Store store, String eventOid, String userOid) {
        for (Map<String, Object> r : store.findAll("attendees", "user_oid", userOid)) {
            if (eventOid.equals(r.get("event_oid"))) return r;
        }
        return null;
    }

    private static boolean seededAttendee(Map<String, Object> user, String eventOid) {
        List<Object> events = Json.arr(user.get("events"));
        if (events == null) return false;
        for (Object item : events) {
            Map<String, Object> entry = Json.obj(item);
            if (entry != null && eventOid.equals(entry.get("event_oid")) && !Boolean.FALSE.equals(entry.get("attendee"))) {
                return true;
            }
        }
        return false;
    }

    private static String existingBadgeCode(Store store, String eventOid, String userOid) {
        for (Map<String, Object> badge : store.findAll("badges", "user_oid", userOid)) {
            if (eventOid.equals(badge.get("event_oid"))) return Json.str(badge.get("code"));
        }
        return null;
    }

    /** The user's badge code for the event, issued (8 digits, unique in the event) when first asked. */
    static String badgeCode(Store store, String eventOid, String userOid) {
        String code = existingBadgeCode(store, eventOid, userOid);
        if (code == null) {
            java.util.Random random = new java.util.Random();
            do {
                code = String.format("%08d", random.nextInt(100000000));
            } while (store.find("badges", "code", code) != null);
            store.add("badges", Json.map("event_oid", eventOid, "user_oid", userOid, "code", code));
        }
        return code;
    }
}
