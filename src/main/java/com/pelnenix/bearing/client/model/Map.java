package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row of the "maps" table. An IMAGE map is a floor plan drawn from image tiles that
 * {@link com.pelnenix.bearing.client.eventguide.map.MapInflateManager} unpacks under
 * events/{event}/map_tiles/{map oid}/tiles{25,50,100}; a GEO map is shown on the map renderer.
 * The map's size is kept in its "settings" column, a JSON object such as
 * {"width": 2048, "height": 1536, "tile_size": 256} (pixels at full resolution).
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject {

    private static final String TAG = Map.class.getSimpleName();

    public enum MapType {
        IMAGE, GEO;

        /** "image" gives IMAGE, "geo" gives GEO (any case); anything else gives null. */
        static MapType fromString(String value) {
            for (MapType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public Map() {
        super();
    }

    public Map(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("map_type", String.class);
        toReturn.put("settings", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };

    public String getName() {
        return getAsString("name");
    }

    public MapType getType() {
        return MapType.fromString(getAsString("map_type"));
    }

    /** Width in pixels at full resolution (tiles100); 0 when not set. */
    public int widthSetting() {
        return intSetting("width");
    }

    /** Height in pixels at full resolution (tiles100); 0 when not set. */
    public int heightSetting() {
        return intSetting("height");
    }

    /** Edge of a square tile in pixels; 256 when not set. */
    public int tileSizeSetting() {
        int tileSize = intSetting("tile_size");
        return tileSize > 0 ? tileSize : 256;
    }

    /** The map's tile folder, relative to the asset root: events/{event}/map_tiles/{map oid}. */
    public String getFullTileBaseDir(String eventOid) {
        return "events/" + eventOid + "/map_tiles/" + getOid();
    }

    private int intSetting(String name) {
        String settings = getAsString("settings");
        if (settings == null) {
            return 0;
        }
        try {
            return new JSONObject(settings).optInt(name, 0);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "intSetting", "Unable to read map settings of " + getOid() + " - " + e.getMessage());
            return 0;
        }
    }
}
