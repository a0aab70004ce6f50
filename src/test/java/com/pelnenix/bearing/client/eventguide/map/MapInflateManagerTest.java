package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

/** Job J1: the event's map tiles are unpacked on entering it and the image map shows; off-map scrolls snap back. */
@RunWith(RobolectricTestRunner.class)
public class MapInflateManagerTest {

    @Test
    public void enteringTheEventUnpacksTheTilesAndTheMapShows() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Map map = SyncObject.findFirstByOid(Map.class, "map-hall-a"); // 2048 x 1536, tiles of 256
        assertTrue(AppTestSupport.waitFor(() -> ImageMapHelper.tilesExistLocallyForMap(map, "evt-harbor-2026"), 10000));
        assertFalse("archive removed", new File(ImageMapHelper.absoluteFolderPathForZoomLevel(0, map, "evt-harbor-2026") + "/../../map-hall-a.zip").exists());
        int[][] tiles = {{0, 8, 6}, {-1, 4, 3}, {-2, 2, 2}};
        for (int[] zoom : tiles) {
            assertEquals(zoom[1], ImageMapHelper.mapTileWidthCountAtZoomLevel(map, zoom[0]));
            assertEquals(zoom[2], ImageMapHelper.mapTileHeightCountAtZoomLevel(map, zoom[0]));
            assertEquals(zoom[1] * zoom[2], new File(ImageMapHelper.absoluteFolderPathForZoomLevel(zoom[0], map, "evt-harbor-2026")).list().length);
        }

        Navigator.getInstance().openUrl("nx://map?tableName=maps&oid=map-hall-a", guide);
        AppTestSupport.pump(1000);
        String texts = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Warehouse A") && texts.contains("Main Stage"));
    }

    private static LatLng at(int x, int y) {
        return LocationWrapperFactory.mapPointToLatLng(new MapPoint(x, y));
    }

    /** The camera on an image point (renderer zoom 8: one screen pixel per image pixel), 400 x 600 screen. */
    private static LatLng scrollTarget(ImageMapHelper helper, int x, int y) {
        GoogleMap camera = new GoogleMap(at(x, y), LocationWrapperFactory.FULL_RESOLUTION_ZOOM, 400, 600);
        Projection projection = camera.getProjection();
        LatLng northWest = projection.fromScreenLocation(new Point(0, 0));
        LatLng southEast = projection.fromScreenLocation(new Point(400, 600));
        VisibleRegion region = new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
        ImageMapHelper.MapOverScrollListener listener = helper.getOverscrollListener();
        listener.initWithGoogleMap(region, camera);
        return listener.getScrollToMapPosition(camera);
    }

    @Test
    public void aCameraOffTheMapSnapsToItsNearestEdgeOrCorner() {
        Map map = new Map();
        map.put("map_type", "image");
        map.put("settings", "{\"width\": 2048, \"height\": 1536, \"tile_size\": 256}");
        ImageMapHelper helper = new ImageMapHelper(map);

        assertNull("on the map", scrollTarget(helper, 1024, 768));
        LatLng west = scrollTarget(helper, -500, 700);
        assertEquals(at(0, 700).longitude, west.longitude, 0.01);
        assertEquals(at(0, 700).latitude, west.latitude, 0.01);
        LatLng corner = scrollTarget(helper, 2600, 2000);
        assertEquals(at(2048, 1536).longitude, corner.longitude, 0.01);
        assertEquals(at(2048, 1536).latitude, corner.latitude, 0.01);
    }
}
