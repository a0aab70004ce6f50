/* Part of the hub stand-in (stands in for the app's server, "hub"): one HTTP exchange as the area
   handlers see it - method, path, query, headers and body in; a JSON, byte or error answer out. */
package hub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Request {

    private final HttpExchange exchange;
    private final Map<String, String> query;
    private byte[] body;
    private int status;

    Request(HttpExchange exchange) {
        this.exchange = exchange;
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            body = out.toByteArray();
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty body gives an empty object. */
    public Map<String, Object> bodyJson() throws IOException {
        String text = bodyText().trim();
        return text.isEmpty() ? new LinkedHashMap<String, Object>() : Json.parseObject(text);
    }

    /** The body's fields (a JSON object), with the query parameters (the body wins). */
    public Map<String, Object> fields() throws IOException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>(query);
        String text = bodyText().trim();
        if (text.startsWith("{")) {
            fields.putAll(Json.parseObject(text));
        }
        return fields;
    }

    /** The access token, from the Access-Token header or the access_token parameter. */
    public String accessToken() {
        String token = header("Access-Token");
        if (token == null) token = query("access_token");
        return token;
    }

    public void json(int status, Object value) throws IOException {
        bytes(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public void error(int status, String code, String message) throws IOException {
        json(status, Json.map("error", code, "message", message));
    }

    public void bytes(int status, String contentType, byte[] data) throws IOException {
        if (this.status != 0) {
            throw new IllegalStateException("answered twice: " + path());
        }
        this.status = status;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Date", httpDate(new Date()));
        boolean noBody = "HEAD".equals(method()) || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, noBody ? -1 : data.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
        exchange.close();
    }

    /** The status answered, 0 while unanswered. */
    int status() {
        return status;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.put(key, value);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
