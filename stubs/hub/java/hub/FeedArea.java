/* Part of the hub stand-in (stands in for the hub's event compass): what signed-in users post to
   the event - check-ins, shares and (from PhotoArea) photos - as the event's activity feed, next
   to the event's social wall items from the sample data; and the ratings of sessions and other
   entities, averaged into the session extras with the check-in counts. */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the handlers for the /v3/events/{oid} routes, which keep check-ins, shares, ratings
 * and likes as rows in the shared store and serve them back. Each handler first looks the event up
 * with eventOr404, and most then need a user signed in through the access token. The feed builds
 * an item for each photo that has an image, each check-in and each share. An item carries its
 * actor, its like count and a target named from the event's sync rows. The feed then keeps only
 * the viewer's own items, or adds copies of the social wall entries, and sorts newest first by
 * normalized published time. Photo class names become tables through a map that is parsed once
 * from the schema's md_entity inserts and falls back to the name itself.
 */
final class FeedArea extends Area {

    private static final String EVENT = "/v3/events/([^/]+)";

    /** Model class base name -> table, read from the md_entity rows of the event schema. */
    private Map<String, String> entityTables;

    FeedArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("POST", EVENT + "/checkins", (request, path) -> post(request, path, "checkin", "checkins"));
        hub.route("POST", EVENT + "/shares", (request, path) -> post(request, path, "share", "shares"));
        hub.route("GET", EVENT + "/activity_feed", this::feed);
        hub.route("POST", EVENT + "/activity_feed/([^/]+)/likes", (request, path) -> like(request, path, true));
        hub.route("DELETE", EVENT + "/activity_feed/([^/]+)/likes", (request, path) -> like(request, path, false));
        hub.route("POST", EVENT + "/ratings", this::rate);
        hub.route("GET", EVENT + "/activities/extras", this::extras);
    }

    /**
     * POST /v3/events/{event}/checkins {"checkin": {entity_table_name, entity_record_oid, message,
     * ..}, "access_token"} and /shares {"share": {..., social_networks}}: kept as the user's post;
     * answers {"checkin"|"share": {..., oid, created_at, updated_at}}.
     */
    private void post(Request request, Matcher path, String root, String listName) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get(root));
        if (given == null) {
            request.error(422, "invalid", root + " is required.");
            return;
        }
        Map<String, Object> item = new LinkedHashMap<>(given);
        String now = HubServer.utc(new Date());
        if (item.get("oid") == null) item.put("oid", Store.newOid());
        item.put("event_oid", eventOid);
        item.put("user_oid", user.get("oid"));
        item.put("created_at", now);
        item.put("updated_at", now);
        store.add(listName, item);
        request.json(201, Json.map(root, item));
    }

    /**
     * GET /v3/events/{event}/activity_feed?filtered=true|false&access_token=..: {"items": [..]},
     * newest first. Unfiltered: every post of the event and its social wall; filtered ("My
     * Compass"): the signed-in user's own posts.
     */
    private void feed(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> doc = eventOr404(request, eventOid);
        if (doc == null) return;
        Map<String, Object> user = signedInUser(request);
        boolean filtered = "true".equalsIgnoreCase(request.query("filtered"));
        if (filtered && user == null) {
            request.error(401, "unauthorized", "The filtered feed needs a signed-in user.");
            return;
        }

        List<Map<String, Object>> items = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> photo : store.findAll("photos", "event_oid", eventOid)) {
                if (photo.get("image") == null) continue;
                String url = hub.getBaseUrl() + "/uploads/photos/" + photo.get("oid") + "/{bucket}.jpg";
                items.add(item(doc, user, photo, "PHOTO", Json.str(photo.get("caption")), url,
                        Json.str(photo.get("entity_type")), true));
            }
            for (Map<String, Object> checkin : store.findAll("checkins", "event_oid", eventOid)) {
                items.add(item(doc, user, checkin, "CHECKIN", Json.str(checkin.get("message")), null,
                        Json.str(checkin.get("entity_table_name")), false));
            }
            for (Map<String, Object> share : store.findAll("shares", "event_oid", eventOid)) {
                items.add(item(doc, user, share, "SHARE", Json.str(share.get("message")), null,
                        Json.str(share.get("entity_table_name")), false));
            }
        }
        if (filtered) {
            items.removeIf(item -> !user.get("ident").equals(Json.obj(item.get("actor")).get("ident")));
        } else if (Json.arr(doc.get("social_wall")) != null) {
            for (Object wall : Json.arr(doc.get("social_wall"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> copy = (Map<String, Object>) Json.copy(wall);
                items.add(copy);
            }
        }
        items.sort((a, b) -> SyncArea.normalize(Json.str(b.get("published"))).compareTo(SyncArea.normalize(Json.str(a.get("published")))));
        request.json(200, Json.map("items", items));
    }

    /**
     * POST /v3/events/{event}/ratings {"oid", "entity_table_name", "entity_record_oid", "rating"
     * (1-5), "access_token"}: a rating with the same oid, or by the same user of the same entity,
     * is replaced. Answers {"rating": {...}}.
     */
    private void rate(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        long stars = Json.num(fields.get("rating"), 0);
        String table = Json.str(fields.get("entity_table_name"));
        String entity = Json.str(fields.get("entity_record_oid"));
        if (stars < 1 || stars > 5 || table == null || entity == null) {
            request.error(422, "invalid", "rating (1-5), entity_table_name and entity_record_oid are required.");
            return;
        }
        String oid = fields.get("oid") != null ? Json.str(fields.get("oid")) : Store.newOid();
        Object userOid = user != null ? user.get("oid") : null;
        Map<String, Object> rating = Json.map("oid", oid, "event_oid", eventOid, "user_oid", userOid,
                "entity_table_name", table, "entity_record_oid", entity, "rating", stars,
                "updated_at", HubServer.utc(new Date()));
        synchronized (store) {
            store.list("ratings").removeIf(r -> oid.equals(r.get("oid"))
                    || (userOid != null && userOid.equals(r.get("user_oid")) && eventOid.equals(r.get("event_oid"))
                        && table.equals(r.get("entity_table_name")) && entity.equals(r.get("entity_record_oid"))));
            store.add("ratings", rating);
        }
        request.json(201, Json.map("rating", rating));
    }

    /**
     * GET /v3/events/{event}/activities/extras?oids=a,b: [{"oid", "average_rating",
     * "checkin_count"}] per session; the average is 0 while a session has no rating.
     */
    private void extras(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        String oids = request.query("oids");
        List<Object> extras = new ArrayList<>();
        if (oids != null) {
            synchronized (store) {
                for (String oid : oids.split(",")) {
                    if (oid.trim().isEmpty()) continue;
                    long sum = 0;
                    int count = 0;
                    for (Map<String, Object> r : store.findAll("ratings", "entity_record_oid", oid.trim())) {
                        if (eventOid.equals(r.get("event_oid")) && "activities".equals(r.get("entity_table_name"))) {
                            sum += Json.num(r.get("rating"), 0);
                            count++;
                        }
                    }
                    int checkins = 0;
                    for (Map<String, Object> c : store.findAll("checkins", "entity_record_oid", oid.trim())) {
                        if (eventOid.equals(c.get("event_oid"))) checkins++;
                    }
                    extras.add(Json.map("oid", oid.trim(), "average_rating", count == 0 ? 0.0 : sum / (double) count,
                            "checkin_count", checkins));
                }
            }
        }
        request.json(200, extras);
    }

    /**
     * POST /v3/events/{event}/activity_feed/{oid}/likes {"access_token"} likes an attendee's post,
     * DELETE ...?access_token=.. takes the like back: {"likes": {total_count, includes_you, url}}.
     */
    private void like(Request request, Matcher path, boolean add) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> user = signedInUser(request, add ? request.fields() : null);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        String postOid = path.group(2);
        synchronized (store) {
            if (post(eventOid, postOid) == null) {
                request.error(404, "not_found", "No post " + postOid);
                return;
            }
            Map<String, Object> held = null;
            for (Map<String, Object> like : store.findAll("likes", "post_oid", postOid)) {
                if (user.get("oid").equals(like.get("user_oid"))) held = like;
            }
            if (add && held == null) {
                store.add("likes", Json.map("post_oid", postOid, "user_oid", user.get("oid"), "created_at", HubServer.utc(new Date())));
            } else if (!add && held != null) {
                store.list("likes").remove(held);
                store.save();
            }
            request.json(add ? 201 : 200, Json.map("likes", likes(eventOid, postOid, user)));
        }
    }

    private Map<String, Object> post(String eventOid, String oid) {
        for (String list : new String[]{"photos", "checkins", "shares"}) {
            Map<String, Object> post = store.find(list, "oid", oid);
            if (post != null && eventOid.equals(post.get("event_oid"))) return post;
        }
        return null;
    }

    private Map<String, Object> likes(String eventOid, String postOid, Map<String, Object> user) {
        List<Map<String, Object>> likes = store.findAll("likes", "post_oid", postOid);
        boolean includesYou = false;
        for (Map<String, Object> like : likes) {
            includesYou |= user != null && user.get("oid").equals(like.get("user_oid"));
        }
        return Json.map("total_count", likes.size(), "includes_you", includesYou,
                "url", hub.getBaseUrl() + "/v3/events/" + eventOid + "/activity_feed/" + postOid + "/likes");
    }

    /** A feed item: {oid, verb, published, actor, object{object_type, content, image_url, likes}, target}. */
    private Map<String, Object> item(Map<String, Object> doc, Map<String, Object> viewer, Map<String, Object> post, String type,
                                     String content, String imageUrl, String entity, boolean entityIsClassName) {
        Map<String, Object> user = store.getUser(Json.str(post.get("user_oid")));
        Map<String, Object> actor = Json.map("ident", user != null ? user.get("ident") : null,
                "display_name", user != null ? GameArea.fullName(user) : null,
                "image_url", user != null ? AccountArea.avatarUrl(hub, user) : null);
        Map<String, Object> object = Json.map("object_type", type, "content", content, "image_url", imageUrl,
                "likes", likes(Json.str(post.get("event_oid")), Json.str(post.get("oid")), viewer));

        String table = entityIsClassName ? entityTable(entity) : entity;
        String entityOid = Json.str(post.get(entityIsClassName ? "entity_oid" : "entity_record_oid"));
        Map<String, Object> target = null;
        if (table != null && entityOid != null) {
            target = Json.map("entity_table_name", table, "entity_record_oid", entityOid, "display_name", displayName(doc, table, entityOid));
        }
        return Json.map("oid", post.get("oid"), "verb", "post", "published", post.get("created_at"),
                "actor", actor, "object", object, "target", target);
    }

    private String displayName(Map<String, Object> doc, String table, String oid) {
        for (Map<String, Object> row : SyncArea.rows(store, doc, table)) {
            if (oid.equals(row.get("oid"))) {
                if (row.get("name") != null) return Json.str(row.get("name"));
                String name = ((row.get("first_name") != null ? row.get("first_name") : "") + " "
                        + (row.get("last_name") != null ? row.get("last_name") : "")).trim();
                return name.isEmpty() ? null : name;
            }
        }
        return null;
    }

    /** The table of a model class base name (e.g. Session -> activities); the name itself if unknown. */
    private synchronized String entityTable(String className) {
        if (className == null) return null;
        if (entityTables == null) {
            entityTables = new LinkedHashMap<>();
            try {
                String schema = Store.read(hub.schemaFile());
                Matcher m = Pattern.compile("INSERT OR IGNORE INTO md_entity \\([^)]*\\) VALUES \\('[^']*', '([^']+)', '([^']+)'").matcher(schema);
                while (m.find()) {
                    entityTables.put(m.group(2), m.group(1));
                }
            } catch (IOException e) {
                // No schema: class names stay as given.
            }
        }
        String table = entityTables.get(className);
        return table != null ? table : className;
    }
}
