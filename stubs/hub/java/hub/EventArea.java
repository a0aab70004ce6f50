/* Part of the hub stand-in (stands in for the hub's event directory): the list of events, one
   event with the URLs of its downloads, its theme (and the theme's images), and the devices that hold it. Events come from
   the sample data (events/<oid>.json, "event" part); the download URLs point at DownloadArea. */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class EventArea extends Area {

    EventArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", "/v3/events", this::listEvents);
        hub.route("GET", "/v3/events/([^/]+)", this::getEvent);
        hub.route("GET", "/v3/events/([^/]+)/theme", this::getTheme);
        hub.route("GET", "/downloads/theme-assets_crowdc/(.+)/([^/]+)\\.png", this::themeImage);
        hub.route("POST", "/v3/events/([^/]+)/registrations", this::register);
        hub.route("DELETE", "/v3/events/([^/]+)/registrations/([^/]+)", this::unregister);
    }

    /**
     * GET /v3/events: {"events": [...]}, the published events (and, with the token of a user
     * allowed to preview, the unpublished ones, marked "preview").
     */
    private void listEvents(Request request, Matcher path) throws IOException {
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> doc : store.getEvents()) {
            if (!visible(doc, request)) continue;
            Map<String, Object> listed = eventJson(doc);
            if (Boolean.FALSE.equals(doc.get("published"))) {
                listed.put("preview", "1"); // seen only through the user's preview rights
            }
            events.add(listed);
        }
        request.json(200, Json.map("events", events));
    }

    /**
     * GET /v3/events/{oid}[?timeframe=..&since=..&preview=..&access_token=..]: {"event": {...}} with
     * database_url and asset_packages, or {} when the event has not changed after "since"; 404 for
     * an unknown (or, without preview rights, unpublished) event.
     */
    private void getEvent(Request request, Matcher path) throws IOException {
        Map<String, Object> doc = eventOr404(request, path.group(1));
        if (doc == null) return;
        if (!visible(doc, request)) {
            request.error(404, "not_found", "No event " + path.group(1));
            return;
        }
        if (!changedSince(Json.obj(doc.get("event")), request.query("since"))) {
            request.json(200, Json.map());
            return;
        }
        Map<String, Object> event = eventJson(doc);
        if (request.query("preview") != null) {
            event.put("preview", "1");
        }
        request.json(200, Json.map("event", event));
    }

    /**
     * GET /v3/events/{oid}/theme: {"theme": {"images": {...}, "colors": {...}}}, as the event's
     * "themes" row holds it (SyncArea: the sample theme, or the one stored by changeRow), images
     * named by file given their URLs.
     */
    private void getTheme(Request request, Matcher path) throws IOException {
        Map<String, Object> doc = eventOr404(request, path.group(1));
        if (doc == null) return;
        Object theme = null;
        for (Map<String, Object> row : SyncArea.rows(store, doc, "themes")) {
            Map<String, Object> json = row.get("theme_json") instanceof String ? Json.parseObject((String) row.get("theme_json")) : null;
            if (json != null && json.get("theme") != null) theme = json.get("theme");
        }
        // The sample themes name an image by its file ("launch_background.png"); the app reads each
        // image as {"url": ...}, which themeImage serves.
        Map<String, Object> images = Json.obj(theme) != null ? Json.obj(Json.obj(theme).get("images")) : null;
        for (Map.Entry<String, Object> image : images != null ? images.entrySet() : Json.map().entrySet()) {
            if (image.getValue() instanceof String) {
                image.setValue(Json.map("url", hub.getBaseUrl() + "/downloads/theme-assets_crowdc/" + path.group(1) + "/{bucket}/" + image.getValue()));
            }
        }
        request.json(200, Json.map("theme", theme != null ? theme : Json.map("images", Json.map(), "colors", Json.map())));
    }

    /** GET /downloads/theme-assets_crowdc/{theme}/{bucket}/{name}.png: a theme image, a square in a colour of its name. */
    private void themeImage(Request request, Matcher path) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(path.group(2).hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        request.bytes(200, "image/png", out.toByteArray());
    }

    /** POST /v3/events/{oid}/registrations {"udid", "platform"}: the device holds the event. */
    private void register(Request request, Matcher path) throws IOException {
        if (eventOr404(request, path.group(1)) == null) return;
        Map<String, Object> body = request.bodyJson();
        String udid = Json.str(body.get("udid"));
        if (udid == null) {
            request.error(422, "invalid", "udid is required.");
            return;
        }
        Map<String, Object> registration;
        synchronized (store) {
            registration = registration(path.group(1), udid);
            if (registration == null) {
                registration = Json.map("event_oid", path.group(1), "udid", udid, "platform", body.get("platform"),
                        "created_at", HubServer.utc(new Date()));
                store.add("registrations", registration);
            }
        }
        request.json(201, Json.map("registration", registration));
    }

    /** DELETE /v3/events/{oid}/registrations/{udid}: the device no longer holds the event. */
    private void unregister(Request request, Matcher path) throws IOException {
        synchronized (store) {
            Map<String, Object> registration = registration(path.group(1), path.group(2));
            if (registration == null) {
                request.error(404, "not_found", "No registration of " + path.group(2));
                return;
            }
            store.list("registrations").remove(registration);
            store.save();
        }
        request.json(200, Json.map());
    }

    private Map<String, Object> registration(String eventOid, String udid) {
        for (Map<String, Object> r : store.findAll("registrations", "udid", udid)) {
            if (eventOid.equals(r.get("event_oid"))) return r;
        }
        return null;
    }

    /** The event part of the document plus its download URLs. */
    private Map<String, Object> eventJson(Map<String, Object> doc) {
        Map<String, Object> event = new LinkedHashMap<>(Json.obj(doc.get("event")));
        String oid = Json.str(event.get("oid"));
        String base = hub.getBaseUrl();
        event.put("database_url", base + "/downloads/" + oid + "/database.zip");

        Map<String, Object> packages = new LinkedHashMap<>();
        for (Object postfix : DownloadArea.assetPostfixes(store)) {
            packages.put(postfix.toString(), Json.map(
                    "url", base + "/downloads/" + oid + "/" + oid + "-assets-" + postfix + ".zip",
                    "all_event_themes_graphics_url", base + "/downloads/theme-assets_crowdc/event-themes/" + postfix + ".zip",
                    "all_icon_packs_graphics_url", base + "/downloads/theme-assets_crowdc/icon-packs/" + postfix + ".zip"));
        }
        // The app reads asset_packages as a JSON string.
        event.put("asset_packages", Json.write(packages));
        return event;
    }

    /**
     * Published events are seen by all; an unpublished one ("published": false in its document) only
     * by a signed-in user who can preview events and has it among preview_event_oids.
     */
    private boolean visible(Map<String, Object> doc, Request request) {
        if (!Boolean.FALSE.equals(doc.get("published"))) {
            return true;
        }
        Map<String, Object> user = signedInUser(request);
        java.util.List<Object> allowed = user != null ? Json.arr(user.get("preview_event_oids")) : null;
        return user != null && Boolean.TRUE.equals(user.get("can_preview_events"))
                && allowed != null && allowed.contains(Json.obj(doc.get("event")).get("oid"));
    }

    /** Both are UTC yyyy-MM-dd'T'HH:mm:ss'Z' texts, which compare in time order. */
    private static boolean changedSince(Map<String, Object> event, String since) {
        if (since == null || since.isEmpty()) return true;
        String updated = Json.str(event.get("updated_at"));
        return updated == null || SyncArea.normalize(updated).compareTo(SyncArea.normalize(since)) > 0;
    }
}
