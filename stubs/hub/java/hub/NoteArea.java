/* Part of the hub stand-in (stands in for the hub's copy of the users' notes): a signed-in user's
   notes of an event are kept, changed and deleted here as the app sends them. */
package hub;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

final class NoteArea extends Area {

    private static final String NOTES = "/v3/events/([^/]+)/notes";

    NoteArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("POST", NOTES, this::create);
        hub.route("PUT", NOTES + "/([^/]+)", this::update);
        hub.route("DELETE", NOTES + "/([^/]+)", this::delete);
    }

    /** POST /v3/events/{event}/notes {"note": {..}, "access_token"}: {"note": {"oid", "created_at", "updated_at", ..}}. */
    private void create(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get("note"));
        if (given == null) {
            request.error(422, "invalid", "note is required.");
            return;
        }
        Map<String, Object> note = new LinkedHashMap<>(given);
        String now = HubServer.utc(new Date());
        if (note.get("oid") == null) note.put("oid", Store.newOid());
        note.put("event_oid", eventOid);
        note.put("user_oid", user.get("oid"));
        note.put("created_at", now);
        note.put("updated_at", now);
        synchronized (store) {
            if (store.find("notes", "oid", note.get("oid")) != null) {
                request.error(409, "exists", "Note " + note.get("oid") + " exists.");
                return;
            }
            store.add("notes", note);
        }
        request.json(201, Json.map("note", note));
    }

    /** PUT /v3/events/{event}/notes/{oid} {"note": {..}, "access_token"}: the owner's note is changed. */
    private void update(Request request, Matcher path) throws IOException {
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        Map<String, Object> given = Json.obj(fields.get("note"));
        synchronized (store) {
            Map<String, Object> note = ownNote(request, path, user);
            if (note == null) return;
            if (given != null) {
                for (Map.Entry<String, Object> field : given.entrySet()) {
                    if (!"oid".equals(field.getKey()) && !"user_oid".equals(field.getKey()) && !"event_oid".equals(field.getKey())
                            && !"created_at".equals(field.getKey())) {
                        note.put(field.getKey(), field.getValue());
                    }
                }
            }
            note.put("updated_at", HubServer.utc(new Date()));
            store.save();
            request.json(200, Json.map("note", note));
        }
    }

    /** DELETE /v3/events/{event}/notes/{oid}?access_token=..: the owner's note is removed. */
    private void delete(Request request, Matcher path) throws IOException {
        Map<String, Object> user = signedInUser(request);
        synchronized (store) {
            Map<String, Object> note = ownNote(request, path, user);
            if (note == null) return;
            store.list("notes").remove(note);
            store.save();
            request.json(200, Json.map());
        }
    }

    private Map<String, Object> ownNote(Request request, Matcher path, Map<String, Object> user) throws IOException {
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return null;
        }
        Map<String, Object> note = store.find("notes", "oid", path.group(2));
        if (note == null || !path.group(1).equals(note.get("event_oid")) || !user.get("oid").equals(note.get("user_oid"))) {
            request.error(404, "not_found", "No note " + path.group(2) + " of this user");
            return null;
        }
        return note;
    }
}
