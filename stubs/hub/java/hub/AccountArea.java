/* Part of the hub stand-in (stands in for the hub's sign-in and user endpoints and for the accounts
   service at https://accounts[.env].attendee-app.example, now {hub}/accounts[.env]/...): signs in
   the users of users.json (issuing an access token), answers the signed-in user, keeps uploaded
   profile photos and serves the default avatar image. */
package hub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

final class AccountArea extends Area {

    AccountArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("POST", "/v3/sessions", this::signIn);
        hub.route("GET", "/v3/user", this::getUser);
        hub.route("POST", "/v3/user/confirmation", this::confirm);
        hub.route("POST", "/v3/user/avatar", this::postAvatar);
        hub.route("GET", "/v3/user/avatars/([^/]+)\\.png", this::getAvatar);
        hub.route("GET", "/accounts[^/]*/assets/user-profiles/avatar\\.png", this::defaultAvatar);
    }

    /**
     * POST /v3/sessions {"email", "password"}: {"access_token": t, "user": {...}}; 401 for an
     * unknown user or a wrong password.
     */
    private void signIn(Request request, Matcher path) throws IOException {
        Map<String, Object> fields = request.fields();
        String login = Json.str(fields.get("email"));
        String password = Json.str(fields.get("password"));

        Map<String, Object> user = store.getUserByLogin(login);
        if (user == null || password == null || !password.equals(user.get("password"))) {
            request.error(401, "invalid_credentials", "The email or password is not correct.");
            return;
        }
        String token = store.issueToken("user", Json.str(user.get("oid")));
        request.json(200, Json.map("access_token", token, "user", userJson(user)));
    }

    /**
     * POST /v3/user/confirmation {"confirmation_token", "event_oid"}: confirms the address of the
     * user whose confirmation token it is and signs the user in: {"access_token", "user"}.
     */
    private void confirm(Request request, Matcher path) throws IOException {
        String confirmationToken = Json.str(request.fields().get("confirmation_token"));
        Map<String, Object> user = null;
        for (Map<String, Object> candidate : store.getUsers()) {
            if (confirmationToken != null && confirmationToken.equals(candidate.get("confirmation_token"))) {
                user = candidate;
            }
        }
        if (user == null || store.find("confirmations", "user_oid", user.get("oid")) != null) {
            request.error(422, "invalid_confirmation", "The confirmation link is not valid.");
            return;
        }
        store.add("confirmations", Json.map("user_oid", user.get("oid"), "confirmed_at", HubServer.utc(new Date())));
        String token = store.issueToken("user", Json.str(user.get("oid")));
        request.json(200, Json.map("access_token", token, "user", userJson(user)));
    }

    /** GET /v3/user?access_token=..: {"user": {...}}. */
    private void getUser(Request request, Matcher path) throws IOException {
        Map<String, Object> user = userOr401(request);
        if (user == null) return;
        request.json(200, Json.map("user", userJson(user)));
    }

    /** POST /v3/user/avatar?access_token=.. (multipart with one image): keeps it as the user's photo. */
    private void postAvatar(Request request, Matcher path) throws IOException {
        Map<String, Object> user = userOr401(request);
        if (user == null) return;

        byte[] image = Multipart.firstFile(request.header("Content-Type"), request.body());
        if (image == null || image.length == 0) {
            request.error(422, "invalid", "No image in the request.");
            return;
        }
        synchronized (store) {
            Map<String, Object> avatar = store.find("avatars", "user_oid", user.get("oid"));
            if (avatar == null) {
                avatar = Json.map("user_oid", user.get("oid"));
                store.list("avatars").add(avatar);
            }
            avatar.put("data", Base64.getEncoder().encodeToString(image));
            avatar.put("updated_at", HubServer.utc(new Date()));
            store.save();
        }
        request.json(200, Json.map("user", userJson(user)));
    }

    /** GET /v3/user/avatars/{user oid}.png: the uploaded photo. */
    private void getAvatar(Request request, Matcher path) throws IOException {
        Map<String, Object> avatar = store.find("avatars", "user_oid", path.group(1));
        if (avatar == null) {
            request.error(404, "not_found", "No photo for " + path.group(1));
            return;
        }
        request.bytes(200, "image/png", Base64.getDecoder().decode(Json.str(avatar.get("data"))));
    }

    /** GET /accounts[.env]/assets/user-profiles/avatar.png: the default avatar (a grey disc). */
    private void defaultAvatar(Request request, Matcher path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x999999));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        request.bytes(200, "image/png", out.toByteArray());
    }

    /** The user record as the app keeps it: the fields of users.json but the secrets, plus the photo URL. */
    private Map<String, Object> userJson(Map<String, Object> user) {
        @SuppressWarnings("unchecked")
        Map<String, Object> json = (Map<String, Object>) Json.copy(user);
        json.remove("password");
        json.remove("confirmation_token");
        json.remove("user_groups");
        // Events joined through the app count as attendee events.
        java.util.List<Object> events = Json.arr(json.get("events"));
        if (events == null) {
            events = new java.util.ArrayList<>();
            json.put("events", events);
        }
        for (Map<String, Object> registration : store.findAll("attendees", "user_oid", user.get("oid"))) {
            Map<String, Object> entry = null;
            for (Object item : events) {
                if (registration.get("event_oid").equals(Json.obj(item).get("event_oid"))) entry = Json.obj(item);
            }
            if (entry == null) {
                entry = Json.map("event_oid", registration.get("event_oid"), "blocked", false, "lead_gatherer", false);
                events.add(entry);
            }
            entry.put("attendee", true);
        }
        json.put("avatar_url", avatarUrl(hub, user));
        return json;
    }

    /** The URL of the user's uploaded photo, or null. */
    static String avatarUrl(HubServer hub, Map<String, Object> user) {
        return hub.store().find("avatars", "user_oid", user.get("oid")) != null
                ? hub.getBaseUrl() + "/v3/user/avatars/" + user.get("oid") + ".png" : null;
    }

    /** Reads the first file part of a multipart/form-data body. */
    static final class Multipart {
        static byte[] firstFile(String contentType, byte[] body) {
            String boundary;
            if (contentType != null && contentType.contains("boundary=")) {
                boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
                int semicolon = boundary.indexOf(';');
                if (semicolon >= 0) boundary = boundary.substring(0, semicolon);
            } else {
                // The app's upload names the type "multipart/form-data" without its boundary: the
                // boundary is then the body's first line.
                int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (body.length < 2 || body[0] != '-' || body[1] != '-' || lineEnd < 0) {
                    return body;
                }
                boundary = new String(body, 2, lineEnd - 2, StandardCharsets.ISO_8859_1);
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    return null;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=") || headers.toLowerCase().contains("content-type: image")) {
                    int dataStart = headersEnd + 4;
                    int dataEnd = next - 2; // CRLF before the delimiter
                    byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    return data;
                }
                start = next;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
