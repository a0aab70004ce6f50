/* Part of the hub stand-in (stands in for the hub's copy of the users' schedules): the sessions a
   signed-in user put on the schedule of an event, and the user's own appointments, are kept and
   removed here as the app sends them. */
package hub;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

final class ScheduleArea extends Area {

    private static final String ITEMS = "/v3/events/([^/]+)/schedule_items";

    ScheduleArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("POST", ITEMS, this::save);
        hub.route("DELETE", ITEMS + "/([^/]+)", this::delete);
    }

    /**
     * POST /v3/events/{event}/schedule_items {"schedule_item": {"oid", ..}, "access_token"}: the
     * user's item is stored (an item with the same oid is replaced); answers {"schedule_item": {..}}.
     */
    private void save(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get("schedule_item"));
        if (given == null || given.get("oid") == null) {
            request.error(422, "invalid", "schedule_item with an oid is required.");
            return;
        }
        Map<String, Object> item = new LinkedHashMap<>(given);
        item.put("event_oid", eventOid);
        item.put("user_oid", user.get("oid"));
        item.put("updated_at", HubServer.utc(new Date()));
        synchronized (store) {
            Map<String, Object> old = own(eventOid, Json.str(item.get("oid")), user);
            if (old != null) store.list("schedule_items").remove(old);
            store.add("schedule_items", item);
        }
        request.json(201, Json.map("schedule_item", item));
    }

    /** DELETE /v3/events/{event}/schedule_items/{oid}?access_token=..: the user's item is removed. */
    private void delete(Request request, Matcher path) throws IOException {
        Map<String, Object> user = userOr401(request);
        if (user == null) return;
        synchronized (store) {
            Map<String, Object> item = own(path.group(1), path.group(2), user);
            if (item == null) {
                request.error(404, "not_found", "No schedule item " + path.group(2) + " of this user");
                return;
            }
            store.list("schedule_items").remove(item);
            store.save();
        }
        request.json(200, Json.map());
    }

    private Map<String, Object> own(String eventOid, String oid, Map<String, Object> user) {
        for (Map<String, Object> item : store.findAll("schedule_items", "oid", oid)) {
            if (eventOid.equals(item.get("event_oid")) && user.get("oid").equals(item.get("user_oid"))) {
                return item;
            }
        }
        return null;
    }
}
