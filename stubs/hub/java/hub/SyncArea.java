/* Part of the hub stand-in (stands in for the hub's incremental sync of an event's data): answers
   which tables changed since a time, the changed rows and the deleted rows. An event's rows are the
   sample rows (events/<oid>.json, "tables") with the changes made on the server since
   (HubServer.changeRow / deleteRow) laid over them; a row's change time is its updated_at.
   Answers are lists of one-key objects naming the kind of record, e.g. {"activity": {...}},
   {"sync_row_count": {...}}, {"deleted_item": {...}}; the key of a table's rows is set in hub.json
   ("sync_root_keys"), else the table name without its last "s". */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class SyncArea extends Area {

    SyncArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", "/v3/sync/([^/]+)/aggregate", this::aggregate);
        hub.route("GET", "/v3/sync/([^/]+)/changes/([^/]+)", this::changes);
        hub.route("GET", "/v3/sync/([^/]+)/deletions/([^/]+)", this::deletions);
    }

    /**
     * GET /v3/sync/{event}/aggregate?since=..&schema_version=..: without "since", or for another
     * schema version than the event's, {"full_database": url}; else one sync_row_count per table
     * with changes or deletions after "since".
     */
    private void aggregate(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> doc = eventOr404(request, eventOid);
        if (doc == null) return;

        String since = request.query("since");
        String schemaVersion = request.query("schema_version");
        Object eventSchema = doc.get("schema_version");
        if (since == null || since.isEmpty()
                || (schemaVersion != null && !schemaVersion.isEmpty() && eventSchema != null && !schemaVersion.equals(eventSchema.toString()))) {
            request.json(200, Json.map("full_database", hub.getBaseUrl() + "/downloads/" + eventOid + "/database.zip"));
            return;
        }

        List<Object> counts = new ArrayList<>();
        synchronized (store) {
            for (String table : tables(store, doc)) {
                int updated = changedRows(doc, table, since).size();
                int deleted = deletedRows(eventOid, table, since).size();
                if (updated + deleted == 0) continue;
                String base = hub.getBaseUrl() + "/v3/sync/" + eventOid;
                counts.add(Json.map("sync_row_count", Json.map(
                        "table_name", table,
                        "updated_count", updated,
                        "deleted_count", deleted,
                        "total_sync_count", updated + deleted,
                        "changes_url", base + "/changes/" + table + "?since=" + since,
                        "deletions_url", base + "/deletions/" + table + "?since=" + since)));
            }
        }
        request.json(200, counts);
    }

    /** GET /v3/sync/{event}/changes/{table}?since=..: the rows changed after "since". */
    private void changes(Request request, Matcher path) throws IOException {
        Map<String, Object> doc = eventOr404(request, path.group(1));
        if (doc == null) return;
        String table = path.group(2);
        String key = rootKey(table);
        List<Object> answer = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> row : changedRows(doc, table, request.query("since"))) {
                answer.add(Json.map(key, row));
            }
        }
        request.json(200, answer);
    }

    /** GET /v3/sync/{event}/deletions/{table}?since=..: {"deleted_item": {table_name, record_oid, deleted_at}} each. */
    private void deletions(Request request, Matcher path) throws IOException {
        if (eventOr404(request, path.group(1)) == null) return;
        List<Object> answer = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> deletion : deletedRows(path.group(1), path.group(2), request.query("since"))) {
                answer.add(Json.map("deleted_item", Json.map("table_name", deletion.get("table"),
                        "record_oid", deletion.get("oid"), "deleted_at", deletion.get("deleted_at"))));
            }
        }
        request.json(200, answer);
    }

    // ---- the event's rows ----

    /**
     * The tables of the event: those of the sample data, "themes" when the event has a theme, and
     * those given rows on the server since (changeRow).
     */
    static List<String> tables(Store store, Map<String, Object> doc) {
        List<String> tables = new ArrayList<>();
        Map<String, Object> sample = Json.obj(doc.get("tables"));
        if (sample != null) tables.addAll(sample.keySet());
        if (doc.get("theme") != null && !tables.contains("themes")) tables.add("themes");
        for (Map<String, Object> change : store.findAll("row_changes", "event_oid", Json.obj(doc.get("event")).get("oid"))) {
            if (!tables.contains(change.get("table"))) tables.add(Json.str(change.get("table")));
        }
        return tables;
    }

    /**
     * The current rows of a table: the sample rows (each given the event's updated_at when it has
     * none), replaced or added to by the stored changes, less the stored deletions.
     */
    static List<Map<String, Object>> rows(Store store, Map<String, Object> doc, String table) {
        synchronized (store) {
            Map<String, Object> event = Json.obj(doc.get("event"));
            String eventOid = Json.str(event.get("oid"));
            Map<String, Map<String, Object>> byOid = new LinkedHashMap<>();
            List<Map<String, Object>> withoutOid = new ArrayList<>();

            Map<String, Object> sample = Json.obj(doc.get("tables"));
            List<Object> sampleRows = sample != null ? Json.arr(sample.get(table)) : null;
            if (sampleRows == null && "themes".equals(table) && doc.get("theme") != null) {
                // The event's theme row holds the theme as the theme endpoint answers it.
                sampleRows = new ArrayList<>();
                sampleRows.add(Json.map("oid", "theme-" + eventOid, "theme_json", Json.write(Json.map("theme", doc.get("theme")))));
            }
            if (sampleRows != null) {
                for (Object item : sampleRows) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) Json.copy(item);
                    if (row.get("updated_at") == null && event.get("updated_at") != null) {
                        row.put("updated_at", event.get("updated_at"));
                    }
                    if (row.get("oid") != null) byOid.put(Json.str(row.get("oid")), row);
                    else withoutOid.add(row);
                }
            }
            for (Map<String, Object> change : store.findAll("row_changes", "event_oid", eventOid)) {
                if (table.equals(change.get("table"))) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) Json.copy(change.get("row"));
                    byOid.put(Json.str(change.get("oid")), row);
                }
            }
            for (Map<String, Object> deletion : store.findAll("row_deletions", "event_oid", eventOid)) {
                if (table.equals(deletion.get("table"))) {
                    byOid.remove(Json.str(deletion.get("oid")));
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>(byOid.values());
            rows.addAll(withoutOid);
            return rows;
        }
    }

    /**
     * Stores a new or changed row (it must have an oid): the given fields replace those of the
     * current row with that oid, if any; its updated_at becomes now.
     */
    static void changeRow(Store store, Map<String, Object> doc, String table, Map<String, Object> row) {
        String oid = Json.str(row.get("oid"));
        if (oid == null) {
            throw new IllegalArgumentException("row without oid");
        }
        String eventOid = Json.str(Json.obj(doc.get("event")).get("oid"));
        synchronized (store) {
            Map<String, Object> merged = new LinkedHashMap<>();
            for (Map<String, Object> current : rows(store, doc, table)) {
                if (oid.equals(current.get("oid"))) merged.putAll(current);
            }
            merged.putAll(row);
            Iterator<Map<String, Object>> it = store.list("row_changes").iterator();
            while (it.hasNext()) {
                Map<String, Object> change = it.next();
                if (eventOid.equals(change.get("event_oid")) && table.equals(change.get("table")) && oid.equals(change.get("oid"))) {
                    it.remove();
                }
            }
            removeDeletion(store, eventOid, table, oid);
            merged.put("updated_at", HubServer.utc(new Date()));
            store.add("row_changes", Json.map("event_oid", eventOid, "table", table, "oid", oid, "row", merged));
        }
    }

    /** Stores the deletion of a row; it then leaves the event's rows. */
    static void deleteRow(Store store, String eventOid, String table, String oid) {
        synchronized (store) {
            removeDeletion(store, eventOid, table, oid);
            store.add("row_deletions", Json.map("event_oid", eventOid, "table", table, "oid", oid,
                    "deleted_at", HubServer.utc(new Date())));
        }
    }

    private static void removeDeletion(Store store, String eventOid, String table, String oid) {
        Iterator<Map<String, Object>> it = store.list("row_deletions").iterator();
        while (it.hasNext()) {
            Map<String, Object> d = it.next();
            if (eventOid.equals(d.get("event_oid")) && table.equals(d.get("table")) && oid.equals(d.get("oid"))) {
                it.remove();
            }
        }
    }

    private List<Map<String, Object>> changedRows(Map<String, Object> doc, String table, String since) {
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Map<String, Object> row : rows(store, doc, table)) {
            if (after(Json.str(row.get("updated_at")), since)) {
                changed.add(row);
            }
        }
        return changed;
    }

    private List<Map<String, Object>> deletedRows(String eventOid, String table, String since) {
        List<Map<String, Object>> deleted = new ArrayList<>();
        for (Map<String, Object> d : store.findAll("row_deletions", "event_oid", eventOid)) {
            if (table.equals(d.get("table")) && after(Json.str(d.get("deleted_at")), since)) {
                deleted.add(d);
            }
        }
        return deleted;
    }

    private String rootKey(String table) {
        Map<String, Object> keys = Json.obj(store.config("sync_root_keys", null));
        if (keys != null && keys.get(table) != null) {
            return Json.str(keys.get(table));
        }
        return table.endsWith("s") ? table.substring(0, table.length() - 1) : table;
    }

    /** True when time is after since (no since: always); a missing time counts as changed. */
    private static boolean after(String time, String since) {
        if (since == null || since.isEmpty() || time == null) return true;
        return normalize(time).compareTo(normalize(since)) > 0;
    }

    /**
     * A UTC time as yyyyMMddHHmmss digits, from "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"
     * and the like, or from epoch seconds/milliseconds.
     */
    static String normalize(String time) {
        String t = time.trim();
        if (t.matches("\\d{10}|\\d{13}")) {
            long millis = t.length() == 10 ? Long.parseLong(t) * 1000L : Long.parseLong(t);
            t = HubServer.utc(new Date(millis));
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < t.length() && digits.length() < 14; i++) {
            if (Character.isDigit(t.charAt(i))) digits.append(t.charAt(i));
        }
        while (digits.length() < 14) digits.append('0');
        return digits.toString();
    }
}
