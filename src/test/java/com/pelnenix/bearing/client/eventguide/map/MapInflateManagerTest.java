/*
 * Enters the event and waits up to 10 s for the tiles of map-hall-a to be on disk. It then checks
 * that the zip is gone and checks each zoom level's tile counts, before opening the map and
 * looking for two labels.
 */
package com.pelnenix.bearing.client.eventguide.map;


import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

/** Job J1: the event's map tiles are unpacked on entering it and the image map shows. */
@RunWith(RobolectricTestRunner.class)
public class MapInflateManagerTest {

    @Test
    public void enteringTheEventUnpacksTheTilesAndTheMapShows() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Map map = SyncObject.findFirstByOid(Map.class, "map-hall-a"); // 2048 x 1536, tiles of 256
        assertTrue(AppTestSupport.waitFor(() -> ImageMapHelper.tilesExistLocallyForMap(map, "evt-harbor-2026"), 10000));
        // The archive is looked for two folders above the zoom-0 folder.
        assertFalse("archive removed", new File(ImageMapHelper.absoluteFolderPathForZoomLevel(0, map, "evt-harbor-2026") + "/../../map-hall-a.zip").exists());
        // Each row is zoom, columns, rows. At zoom 0, 2048 / 256 = 8 and 1536 / 256 = 6. Each step
        // down halves the image, so -1 gives 4 by 3 and -2 gives 2 by 2, with the 1.5 rows of 384
        // px counted as 2.
        int[][] tiles = {{0, 8, 6}, {-1, 4, 3}, {-2, 2, 2}};
        for (int[] zoom : tiles) {
            assertEquals(zoom[1], ImageMapHelper.mapTileWidthCountAtZoomLevel(map, zoom[0]));
            assertEquals(zoom[2], ImageMapHelper.mapTileHeightCountAtZoomLevel(map, zoom[0]));
            // The folder holds one file per tile: 48, 12 and 4 files.
            assertEquals(zoom[1] * zoom[2], new File(ImageMapHelper.absoluteFolderPathForZoomLevel(zoom[0], map, "evt-harbor-2026")).list().length);
        }

        Navigator.getInstance().openUrl("nx://map?tableName=maps&oid=map-hall-a", guide);
        AppTestSupport.pump(1000);
        String texts = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Warehouse A") && texts.contains("Main Stage"));
    }
}
