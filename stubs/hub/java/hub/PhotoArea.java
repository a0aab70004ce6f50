/* Part of the hub stand-in (stands in for the hub's photo sharing and its upload bucket): a signed-in
   user reserves a photo (caption, entity), uploads the image to the form target it gets back,
   then finishes the photo; the image and a JPEG thumbnail are then served. */
package hub;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

final class PhotoArea extends Area {

    PhotoArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("POST", "/v3/events/([^/]+)/photos", this::reserve);
        hub.route("PUT", "/v3/events/([^/]+)/photos/([^/]+)", this::finish);
        hub.route("POST", "/uploads/photos/([^/]+)", this::upload);
        hub.route("GET", "/uploads/photos/([^/]+)/([^/]+)\\.jpg", this::image);
    }

    /**
     * POST /v3/events/{event}/photos {"photo": {caption, entity_type, entity_oid}, "access_token"}:
     * {"photo": {...}, "_upload_form": {target, file_param, params{key, ..}}, "_finish_form": {target}}:
     * the image is then posted (multipart, the file under file_param) to the upload target and the
     * photo finished with a PUT to the finish target.
     */
    private void reserve(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
            return;
        }
        Map<String, Object> given = Json.obj(fields.get("photo"));
        String oid = Store.newOid();
        String now = HubServer.utc(new Date());
        Map<String, Object> photo = Json.map("oid", oid, "event_oid", eventOid, "user_oid", user.get("oid"),
                "caption", given != null ? given.get("caption") : null,
                "entity_type", given != null ? given.get("entity_type") : null,
                "entity_oid", given != null ? given.get("entity_oid") : null,
                "status", "reserved", "created_at", now, "updated_at", now);
        store.add("photos", photo);

        String base = hub.getBaseUrl();
        request.json(201, Json.map("photo", photoJson(photo),
                "_upload_form", Json.map("target", base + "/uploads/photos/" + oid, "file_param", "file",
                        "params", Json.map("key", "photos/" + oid + ".jpg", "Content-Type", "image/jpeg")),
                "_finish_form", Json.map("target", base + "/v3/events/" + eventOid + "/photos/" + oid)));
    }

    /** POST /uploads/photos/{oid} (multipart with the file): keeps the image. */
    private void upload(Request request, Matcher path) throws IOException {
        byte[] image = AccountArea.Multipart.firstFile(request.header("Content-Type"), request.body());
        synchronized (store) {
            Map<String, Object> photo = store.find("photos", "oid", path.group(1));
            if (photo == null) {
                request.error(404, "not_found", "No reserved photo " + path.group(1));
                return;
            }
            if (image == null || image.length == 0) {
                request.error(422, "invalid", "No image in the upload.");
                return;
            }
            photo.put("image", Base64.getEncoder().encodeToString(image));
            photo.put("status", "uploaded");
            photo.put("updated_at", HubServer.utc(new Date()));
            store.save();
            request.json(201, Json.map("photo", photoJson(photo)));
        }
    }

    /**
     * PUT /v3/events/{event}/photos/{oid} [{"photo": {caption, ...}}]: finishes the upload (or
     * changes the caption) and answers {"photo": {..., asset_url, asset_thumb_url}}. Only the
     * photo's owner may do this.
     */
    private void finish(Request request, Matcher path) throws IOException {
        Map<String, Object> fields = request.fields();
        Map<String, Object> user = signedInUser(request, fields);
        synchronized (store) {
            Map<String, Object> photo = store.find("photos", "oid", path.group(2));
            if (photo == null || !path.group(1).equals(photo.get("event_oid"))) {
                request.error(404, "not_found", "No photo " + path.group(2));
                return;
            }
            if (user == null || !user.get("oid").equals(photo.get("user_oid"))) {
                request.error(401, "unauthorized", "Only the photo's owner may change it.");
                return;
            }
            Map<String, Object> given = Json.obj(fields.get("photo"));
            if (given != null && given.containsKey("caption")) {
                photo.put("caption", given.get("caption"));
            }
            if (photo.get("image") != null) {
                photo.put("status", "finished");
            }
            photo.put("updated_at", HubServer.utc(new Date()));
            store.save();
            request.json(200, Json.map("photo", photoJson(photo)));
        }
    }

    /**
     * GET /uploads/photos/{oid}/{bucket}.jpg: the image; for the bucket "thumb" a JPEG at most 200
     * pixels wide (the image itself when it cannot be read).
     */
    private void image(Request request, Matcher path) throws IOException {
        byte[] image = imageOf(path.group(1));
        if (image == null) {
            request.error(404, "not_found", "No image for photo " + path.group(1));
            return;
        }
        if (!"thumb".equals(path.group(2))) {
            request.bytes(200, "image/jpeg", image);
            return;
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) {
            request.bytes(200, "image/jpeg", image);
            return;
        }
        int width = Math.min(200, source.getWidth());
        int height = Math.max(1, source.getHeight() * width / source.getWidth());
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        request.bytes(200, "image/jpeg", out.toByteArray());
    }

    private byte[] imageOf(String oid) {
        Map<String, Object> photo = store.find("photos", "oid", oid);
        return photo != null && photo.get("image") != null ? Base64.getDecoder().decode(Json.str(photo.get("image"))) : null;
    }

    private Map<String, Object> photoJson(Map<String, Object> photo) {
        Map<String, Object> json = new LinkedHashMap<>(photo);
        json.remove("image");
        // {bucket} is the app's bucket flag: it puts its screen bucket, or "thumb", in its place.
        String url = hub.getBaseUrl() + "/uploads/photos/" + photo.get("oid") + "/{bucket}.jpg";
        json.put("asset_url", url);
        json.put("asset_thumb_url", url);
        return json;
    }
}
