/* Part of the hub stand-in (stands in for the hub's download bucket): the archives an event
   download fetches - the event database (a zip holding the SQLite file EventDatabase builds), the
   event's assets (theme.json and one tile archive per image map, tiles drawn from the map's size),
   and the shared event-theme and icon-pack graphics. Everything is built from the event's data
   when asked for. */
package hub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class DownloadArea extends Area {

    DownloadArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", "/downloads/([^/]+)/database\\.zip", this::database);
        hub.route("GET", "/downloads/([^/]+)/\\1-assets-([^/]+)\\.zip", this::assets);
        hub.route("GET", "/downloads/theme-assets_crowdc/(event-themes|icon-packs)/([^/]+)\\.zip", this::graphics);
    }

    /** The asset postfixes the hub offers packages for (hub.json "asset_postfixes"). */
    static List<Object> assetPostfixes(Store store) {
        List<Object> postfixes = Json.arr(store.config("asset_postfixes", null));
        return postfixes != null ? postfixes : Arrays.<Object>asList("android_mdpi", "android_hdpi", "android_xhdpi", "android_xxhdpi", "android_xxxhdpi");
    }

    /** GET /downloads/{event}/database.zip: one entry, {event}.sqlite. */
    private void database(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> doc = eventOr404(request, eventOid);
        if (doc == null) return;

        File file = File.createTempFile("hub-" + eventOid, ".sqlite");
        try {
            EventDatabase.build(hub, doc, file);
            ZipBuilder zip = new ZipBuilder();
            zip.add(eventOid + ".sqlite", Files.readAllBytes(file.toPath()));
            request.bytes(200, "application/zip", zip.finish());
        } catch (IOException e) {
            request.error(503, "unavailable", e.getMessage());
        } finally {
            file.delete();
        }
    }

    /**
     * GET /downloads/{event}/{event}-assets-{postfix}.zip: theme.json ({"theme": ...}) and, per
     * image map, events/{event}/map_tiles/{map oid}.zip with the folders tiles25, tiles50 and
     * tiles100 of {column}_{row}.png tiles.
     */
    private void assets(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> doc = eventOr404(request, eventOid);
        if (doc == null) return;

        ZipBuilder zip = new ZipBuilder();
        Object theme = doc.get("theme");
        zip.add("theme.json", Json.write(Json.map("theme", theme != null ? theme : Json.map())).getBytes("UTF-8"));
        for (Map<String, Object> map : SyncArea.rows(store, doc, "maps")) {
            if ("image".equalsIgnoreCase(Json.str(map.get("map_type")))) {
                zip.add("events/" + eventOid + "/map_tiles/" + map.get("oid") + ".zip", mapTiles(map));
            }
        }
        request.bytes(200, "application/zip", zip.finish());
    }

    /** GET /downloads/theme-assets_crowdc/{event-themes|icon-packs}/{postfix}.zip: one icon per theme image name of all events. */
    private void graphics(Request request, Matcher path) throws IOException {
        ZipBuilder zip = new ZipBuilder();
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (Map<String, Object> doc : store.getEvents()) {
            Map<String, Object> theme = Json.obj(doc.get("theme"));
            Map<String, Object> images = theme != null ? Json.obj(theme.get("images")) : null;
            if (images != null) names.addAll(images.keySet());
        }
        if (names.isEmpty()) names.add("default");
        for (String name : names) {
            zip.add(path.group(1) + "/" + name + ".png", png(tile(64, 64, new Color(0x3F6FB5))));
        }
        request.bytes(200, "application/zip", zip.finish());
    }

    /** The tile archive of an image map; its size comes from the map's settings (width, height, tile_size). */
    private static byte[] mapTiles(Map<String, Object> map) throws IOException {
        Map<String, Object> settings = Json.obj(map.get("settings"));
        if (settings == null && map.get("settings") instanceof String) {
            settings = Json.parseObject((String) map.get("settings"));
        }
        int width = (int) Json.num(settings != null ? settings.get("width") : null, 1024);
        int height = (int) Json.num(settings != null ? settings.get("height") : null, 768);
        int tileSize = (int) Json.num(settings != null ? settings.get("tile_size") : null, 256);
        ZipBuilder zip = new ZipBuilder();
        for (int zoom = -2; zoom <= 0; zoom++) {
            double scale = Math.pow(2.0, zoom);
            int w = (int) Math.ceil(width * scale);
            int h = (int) Math.ceil(height * scale);
            int columns = (int) Math.ceil(w / (double) tileSize);
            int rows = (int) Math.ceil(h / (double) tileSize);
            String folder = "tiles" + (int) (100.0 * scale);
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < rows; row++) {
                    zip.add(folder + "/" + column + "_" + row + ".png", png(tile(tileSize, tileSize, new Color(0xF2F2F2))));
                }
            }
        }
        return zip.finish();
    }

    /** A plain tile: one solid fill. */
    private static BufferedImage tile(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Builds a zip in memory. */
    static final class ZipBuilder {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ZipOutputStream zip = new ZipOutputStream(bytes);

        void add(String name, byte[] data) throws IOException {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }

        byte[] finish() throws IOException {
            zip.close();
            return bytes.toByteArray();
        }
    }
}
