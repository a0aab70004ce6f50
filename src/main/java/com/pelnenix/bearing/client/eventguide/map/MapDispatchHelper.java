/*
 * Builds the map screen as a scroll view whose rows are created in code. onCreateView first turns
 * the arguments into a map and a list of marked location oids. With no map found it either takes
 * the only map or adds one row per map, ordered by sort_order. showMap then adds the picture or
 * the geo centre, followed by one row per location of that map. drawImageMap joins the tiles into
 * one bitmap and paints a red dot for each marked location that has coordinates.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map screen (nx://map and nx://mapToMappable). The arguments name the map (tableName=maps and
 * oid, with locationOids to mark), a location (tableName=locations and oid) or any entity with a
 * location_oid (mapToMappable). An image map is drawn from its unpacked tiles at the lowest zoom
 * level present (see {@link ImageMapHelper}) with the marked locations as dots, followed by the
 * map's locations (marked ones first). A geo map shows its centre instead. With no map given, the
 * event's maps are listed, and a row opens that map; an event with one map shows it at once.
 */
public class MapDispatchHelper extends Fragment {

    private static final String TAG = MapDispatchHelper.class.getSimpleName();

    /**
     * Null until resolveArguments or the single-map case finds one; showMap and onStart need it
     * set.
     */
    private Map map;
    /**
     * Marked oids are only checked with contains, so a duplicate has no effect.
     */
    private final List<String> markedLocationOids = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resolveArguments(getArguments());

        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);

        // Exactly one map is shown directly. Otherwise each map becomes a tappable row, and no
        // maps leaves the screen empty.
        if (map == null) {
            List<Map> maps = SyncObject.findByCriteria(Map.class, null, null, "sort_order");
            if (maps != null && maps.size() == 1) {
                map = maps.get(0);
            } else if (maps != null) {
                for (final Map each : maps) {
                    addRow(inflater, content, each.getName(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap opens the chosen map's own url, which takes the direct path
                            // above.
                            Navigator.getInstance().openUrl(NavigatorUrl.detailMapUrlWithTableNameAndOid(each.getOid()), getActivity());
                        }
                    });
                }
            }
        }

        if (map != null) {
            showMap(inflater, content);
        }
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a resolved map sets the title; the list of maps keeps the activity's title.
        if (map != null) {
            getActivity().setTitle(map.getName());
        }
    }

    /** Finds the map and the locations to mark from the url's parameters. */
    private void resolveArguments(Bundle args) {
        if (args == null) {
            return;
        }
        String tableName = args.getString("tableName");
        String oid = args.getString("oid");

        // locationOids may arrive as a String[] or as a comma-separated String, so "a,b" becomes
        // two oids.
        String[] locationOids = args.getStringArray("locationOids");
        if (locationOids == null && !TextUtils.isEmpty(args.getString("locationOids"))) {
            locationOids = args.getString("locationOids").split(",");
        }
        if (locationOids != null) {
            markedLocationOids.addAll(Arrays.asList(locationOids));
        }

        String mapOid = null;
        // An oid with no tableName, or with tableName maps, names the map itself.
        if (oid != null && (tableName == null || "maps".equals(tableName))) {
            mapOid = oid;
        } else if (oid != null) {
            // A location, or an entity placed at a location (its location_oid).
            String locationOid = oid;
            if (!"locations".equals(tableName)) {
                // Any other table must map to a model class whose row carries location_oid. If
                // either lookup fails, this oid yields no location and so no map.
                Class<? extends SyncObject> type = new EntityMetadata().getModelClassForTableName(tableName);
                SyncObject entity = type == null ? null : SyncObject.findFirstByOid(type, oid);
                locationOid = entity == null ? null : entity.getAsString("location_oid");
            }
            Location location = locationOid == null ? null : SyncObject.findFirstByOid(Location.class, locationOid);
            if (location != null) {
                markedLocationOids.add(location.getOid());
                mapOid = location.getMapOid();
            }
        }
        // The map of the first marked location is the fallback, e.g. locationOids=L1,L2 opens L1's
        // map.
        if (mapOid == null && !markedLocationOids.isEmpty()) {
            Location first = SyncObject.findFirstByOid(Location.class, markedLocationOids.get(0));
            mapOid = first == null ? null : first.getMapOid();
        }
        map = mapOid == null ? null : SyncObject.findFirstByOid(Map.class, mapOid);
    }

    private void showMap(LayoutInflater inflater, LinearLayout content) {
        // The same sort_order list feeds both the dots and the rows below the map.
        List<Location> locations = SyncObject.findByCriteria(Location.class, "map_oid = ?", new String[]{map.getOid()}, "sort_order");
        if (locations == null) {
            locations = new ArrayList<Location>();
        }

        if (map.getType() == Map.MapType.IMAGE) {
            Bitmap picture = drawImageMap(locations);
            if (picture != null) {
                ImageView image = new ImageView(inflater.getContext());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(picture);
                content.addView(image);
            } else {
                addRow(inflater, content, getString(R.string.map_not_ready), null);
            }
        } else {
            // A geo map shows only its centre, with latitude and longitude read from the settings
            // JSON.
            addRow(inflater, content, getString(R.string.map_geo_center, setting("latitude"), setting("longitude")), null);
        }

        // Marked locations first, then the others.
        List<Location> ordered = new ArrayList<Location>();
        // Two passes keep sort_order within the marked group and within the unmarked group.
        for (Location location : locations) {
            if (markedLocationOids.contains(location.getOid())) {
                ordered.add(location);
            }
        }
        for (Location location : locations) {
            if (!markedLocationOids.contains(location.getOid())) {
                ordered.add(location);
            }
        }
        for (Location location : ordered) {
            String name = location.getName();
            if (markedLocationOids.contains(location.getOid())) {
                name = getString(R.string.map_marked_location, name);
            }
            addRow(inflater, content, name, null);
        }
    }

    /**
     * Joins the tiles of the lowest zoom level on the device into one picture and marks the
     * locations; null when the tiles are not unpacked yet.
     */
    private Bitmap drawImageMap(List<Location> locations) {
        String eventOid = Event.getSelectedEventOid();
        if (!ImageMapHelper.tilesExistLocallyForMap(map, eventOid)) {
            return null;
        }
        // Sizes, tile counts and the tile folder are all taken at this single zoom level.
        int zoom = ImageMapHelper.minZoomForExistingTiles();
        int width = ImageMapHelper.mapWidthAtZoomLevel(map, zoom);
        int height = ImageMapHelper.mapHeightAtZoomLevel(map, zoom);
        if (width <= 0 || height <= 0) {
            return null;
        }
        // ARGB_8888 uses four bytes per pixel, so a 1024 by 768 map takes about 3 MB.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        String folder = ImageMapHelper.absoluteFolderPathForZoomLevel(zoom, map, eventOid);
        int tileSize = map.tileSizeSetting();
        for (int column = 0; column < ImageMapHelper.mapTileWidthCountAtZoomLevel(map, zoom); column++) {
            for (int row = 0; row < ImageMapHelper.mapTileHeightCountAtZoomLevel(map, zoom); row++) {
                // Tiles are named column_row.png and drawn at (column*tileSize, row*tileSize).
                // With 256-pixel tiles, tile 2_1 lands at (512, 256). A missing tile leaves its
                // area of the new bitmap transparent.
                File tile = new File(folder, column + "_" + row + ".png");
                Bitmap tileBitmap = tile.exists() ? BitmapFactory.decodeFile(tile.getAbsolutePath()) : null;
                if (tileBitmap != null) {
                    canvas.drawBitmap(tileBitmap, column * tileSize, row * tileSize, null);
                    // Each tile is recycled right after drawing, so its pixels are freed before
                    // the next decode.
                    tileBitmap.recycle();
                } else {
                    CCLogger.warn(TAG, "drawImageMap", "missing tile " + tile);
                }
            }
        }

        // Location x and y are multiplied by this zoom's scale factor; x 800 at scale 0.25 draws
        // at 200.
        double scale = ImageMapHelper.scaleFactorForZoomLevel(zoom);
        Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
        marker.setColor(Color.RED);
        for (Location location : locations) {
            Integer x = location.getAsInteger("x");
            Integer y = location.getAsInteger("y");
            // Only marked locations with both coordinates get a dot, with a radius of 6 pixels.
            if (markedLocationOids.contains(location.getOid()) && x != null && y != null) {
                canvas.drawCircle((float) (x * scale), (float) (y * scale), 6f, marker);
            }
        }
        return picture;
    }

    private String setting(String name) {
        try {
            // Absent or unparsable settings are caught, including the null case, and give an empty
            // value.
            return new org.json.JSONObject(map.getAsString("settings")).optString(name);
        } catch (Exception e) {
            return "";
        }
    }

    private void addRow(LayoutInflater inflater, LinearLayout content, String text, View.OnClickListener onClick) {
        // Rows are inflated without attaching, then added in order. A row gets a click listener
        // only when one is given.
        TextView row = (TextView) inflater.inflate(R.layout.list_item_simple, content, false);
        row.setText(text);
        if (onClick != null) {
            row.setOnClickListener(onClick);
        }
        content.addView(row);
    }
}
