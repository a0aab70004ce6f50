/*
 * Works out tile grids, tile folder paths and local tile availability for a map drawn from a flat
 * image, and keeps the camera of a GoogleMap over that image. Image pixel positions become LatLng
 * values through LocationWrapperFactory, and the Projection then turns those into screen points,
 * so all bounds checks run in screen pixels. Zoom levels -2, -1 and 0 map to tile folders named
 * tiles25, tiles50 and tiles100. tilesExistLocallyForMap stores per-zoom results in static flags
 * that minZoomForExistingTiles reads later, so it must run first. MapOverScrollListener must be
 * filled by initWithGoogleMap before any of its checks run.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

public class ImageMapHelper
{
    /**
     * Shared by every instance and set only by tilesExistLocallyForMap; each call resets all three
     * flags before checking, so they describe the last map checked.
     */
    private static       boolean zoom100TilesExist;
    private static       boolean zoom25TilesExist;
    private static       boolean zoom50TilesExist;
    private static final String  TAG   = ImageMapHelper.class.getSimpleName();
    public static final  boolean DEBUG = DebugConstants.DEBUG_MAPS;

    protected Map _map;

    /**
     * A null map is logged and leaves _map null. A map that is not of IMAGE type is still stored
     * after a warning.
     */
    public ImageMapHelper(Map theMap)
    {

        if (theMap == null) {

            CCLogger.error("ImageMapHelper:init no map provided");

        } else {

            if (Map.MapType.IMAGE != theMap.getType()) {

                CCLogger.warn( "ImageMapHelper:init map " + theMap.getName() +
                        " is NOT an IMAGE up");
            }

            _map = theMap;
        }
    }

    /**
     * Turns a zoom level into the number in a tile folder name: -2 gives 25, -1 gives 50 and 0
     * gives 100.
     */
    public static int zoomLevelToResolution(int zoomLevel)
    {
        return (int) (100.00 * Math.pow(2.0, zoomLevel));
    }

    /**
     * Each zoom step doubles or halves the image: -1 gives 0.5 and -2 gives 0.25.
     */
    public static double scaleFactorForZoomLevel(int zoomLevel)
    {
        return Math.pow(2.0, zoomLevel);
    }

    public static int mapWidthAtZoomLevel(Map map, int zoomLevel)
    {
        // Rounds up, so a width of 1001 at zoom -1 (500.5) gives 501. A null map gives 0.
        return map == null ? 0 : (int) Math.ceil(map.widthSetting() * scaleFactorForZoomLevel(zoomLevel));
    }

    public static int mapHeightAtZoomLevel(Map map, int zoomLevel)
    {
        return map == null ? 0 : (int) Math.ceil(map.heightSetting() * scaleFactorForZoomLevel(zoomLevel));
    }

    /**
     * Partial tiles count as whole ones. Example: width 1000 at zoom -1 is 500 pixels, 500/256 is
     * about 1.95, so the result is 2 tiles.
     */
    public static int mapTileWidthCountAtZoomLevel(Map map, int zoomLevel)
    {
        if (null == map) {
            return 0;
        } else {
            int mapWidth = mapWidthAtZoomLevel(map, zoomLevel);
            double widthInTiles = mapWidth / (double)map.tileSizeSetting();
            return (int) Math.round(Math.ceil(widthInTiles));
        }
    }

    public static int mapTileHeightCountAtZoomLevel(Map map, int zoomLevel)
    {
        if (null == map) {
            return 0;
        } else {
            int mapHeight = mapHeightAtZoomLevel(map, zoomLevel);
            // The multiplications by 1.0 force floating division, so the rounding up below is not
            // lost to integer truncation.
            double heightInTiles = mapHeight * 1.0 / (map.tileSizeSetting() * 1.0);

            return (int) Math.round(Math.ceil(heightInTiles));
        }
    }

    /**
     * Picks the lowest zoom whose folder passed the last tilesExistLocallyForMap check, falling
     * back to 0 when neither smaller zoom had tiles.
     */
    public static int minZoomForExistingTiles()
    {
        return zoom25TilesExist ? -2 : zoom50TilesExist ? -1 : 0;
    }

    protected LatLng getCenter()
    {

        // The centre rounds up for odd sizes: a width of 1001 gives x = 501.
        int centerX = (int) Math.ceil(_map.widthSetting() / 2.0f);
        int centerY = (int) Math.ceil(_map.heightSetting() / 2.0f);

        MapPoint centerPoint = new MapPoint(centerX, centerY);
        return LocationWrapperFactory.mapPointToLatLng(centerPoint);
    }

    protected boolean tilesExistLocally(String eventOid)
    {
        return tilesExistLocallyForMap(_map, eventOid);
    }

    /**
     * Joins the map's tile base directory for the event with the zoom folder name, then makes the
     * path absolute. A null map gives null.
     */
    protected static String absoluteFolderPathForZoomLevel(int zoomLevel, Map map, String eventOid)
    {
        return map == null ? null : FilesystemUtil.getFullLocalPathFor(
                relativeFolderPathForZoomLevel(zoomLevel, map, eventOid));
    }

    private static String relativeFolderPathForZoomLevel(int zoomLevel, Map map, String eventOid)
    {
        return map == null ? null : map.getFullTileBaseDir(eventOid) + "/tiles" + zoomLevelToResolution(zoomLevel);
    }

    /**
     * A folder counts as complete only if it holds at least the expected number of entries and
     * every entry is a .png or a dot-file.
     */
    protected static boolean mapTilesExistInDirectory(File folderName)
    {
        if (folderName == null || !folderName.exists() || !folderName.isDirectory()) {
            return false;
        }

        boolean hasAllTiles = true;

        String[] allTiles = folderName.list();

        // The expected count comes from the map record found through the folder path. An unknown
        // map gives 0, so any existing folder passes this count check.
        int    tilesRequired = getRequiredTileCountsFromMapFolderName(folderName);
        // Hidden dot-files are counted here too, so they can make up part of the required total.
        if (allTiles.length < tilesRequired) {
            return false;
        }

        for (String tileName : allTiles) {
            if (!tileName.endsWith(".png") && !tileName.startsWith(".")) {
                hasAllTiles = false;
            }
        }

        return hasAllTiles;
    }

    /**
     * This is doing it's best to reverse-engineer what the values of zoom-level, height and width were
     * using information about the path where the map tiles are kept
     */
    protected static int getRequiredTileCountsFromMapFolderName(File folder)
    {
       String mapOid = extractMapOidFromFolder(folder);
       int zoom = extractZoomLevelFromFolder(folder);

        if (!TextUtils.isEmpty(mapOid)) {
            Map map = SyncObject.findFirstByOid(Map.class, mapOid);
            if (null != map) {
                return mapTileHeightCountAtZoomLevel(map, zoom) * mapTileWidthCountAtZoomLevel(map, zoom);
            }
        }
        return 0;
    }

    /**
     * Returns the path segment right after the last "/map_tiles/". Example:
     * ".../map_tiles/abc/tiles50" gives "abc", and ".../map_tiles/abc" also gives "abc".
     */
    public static String extractMapOidFromFolder(File folder)
    {
        String path = folder.getAbsolutePath();
        String mapOidPathItem = "/map_tiles/";

        // A marker that is missing or sits at index 0 yields null.
        if (TextUtils.isEmpty(path) || path.lastIndexOf(mapOidPathItem) <= 0) {
            return null;
        }

        int startOidPosition = path.lastIndexOf(mapOidPathItem) + mapOidPathItem.length();
        if (startOidPosition >= path.length()) {
            return null;
        }

        String oidPart = path.substring(startOidPosition);
        // Rejects an id part that is empty or begins with "/". A part with no slash at all is kept
        // whole.
        if (TextUtils.isEmpty(oidPart) || (oidPart.indexOf("/") <= 0 && oidPart.indexOf("/") != -1)) {
            return null;
        }

        int endOfOidPosition = oidPart.indexOf("/") == -1 ? oidPart.length() : oidPart.indexOf("/");
        return oidPart.substring(0, endOfOidPosition);
    }

    /**
     * Reverses zoomLevelToResolution from the number after the last "/tiles". Any failure returns
     * -2, the lowest zoom used elsewhere.
     */
    public static int extractZoomLevelFromFolder(File folder)
    {
        String path = folder.getAbsolutePath();

        String zoomLevelPathItem = "/tiles";

        if (TextUtils.isEmpty(path) || path.lastIndexOf(zoomLevelPathItem) == -1) {
            return -2;
        }

        int startZoomNumPosition = path.lastIndexOf(zoomLevelPathItem)
                + zoomLevelPathItem.length();

        if (startZoomNumPosition >= path.length()) {
            return -2;
        }

        String zoomString = path.substring(startZoomNumPosition);
        // Stops the number at the next slash, so ".../tiles50/x.png" still reads 50.
        if (zoomString.contains("/")) {
            zoomString = zoomString.substring(0, zoomString.indexOf("/"));
        }
        try {
            // Example: "50" becomes 0.5, and log2 of 0.5 gives -1. The int cast truncates toward
            // zero, so "75" (about -0.415) gives 0.
            double zoomEquivalent = Double.parseDouble(zoomString) / 100.0;
            // A folder number of 0 would make the logarithm infinite, so it falls through to -2.
            if (zoomEquivalent != 0) {
                return (int) (Math.log(zoomEquivalent) / Math.log(2));
            }
        } catch (NumberFormatException e) {
            CCLogger.error(e.toString());
        }

        return -2;

    }



    /**
     * Checks the three zoom folders in order, records each result in the static flags, and reports
     * whether any folder is complete. A null map leaves all flags false.
     */
    protected static boolean tilesExistLocallyForMap(Map map, String eventOid)
    {
        zoom25TilesExist  = false;
        zoom50TilesExist  = false;
        zoom100TilesExist = false;

        if (map != null) {
            File zoom25TilesFile = new File(absoluteFolderPathForZoomLevel(-2, map, eventOid));
            zoom25TilesExist = mapTilesExistInDirectory(zoom25TilesFile);

            File zoom50TilesFile = new File(absoluteFolderPathForZoomLevel(-1, map, eventOid));
            zoom50TilesExist = mapTilesExistInDirectory(zoom50TilesFile);

            File zoom100TilesFile = new File(absoluteFolderPathForZoomLevel(0, map, eventOid));
            zoom100TilesExist = mapTilesExistInDirectory(zoom100TilesFile);

            return zoom25TilesExist || zoom50TilesExist || zoom100TilesExist;
        }
        return false;
    }

    public MapOverScrollListener getOverscrollListener()
    {
        return new MapOverScrollListener();
    }

    /**
     * Holds screen positions of the four image corners and of the visible area, taken from one
     * Projection snapshot. After the camera moves, it must be filled again through
     * initWithGoogleMap.
     */
    class MapOverScrollListener
    {
        private Point mapUpperLeft;
        private Point mapUpperRight;
        private Point mapLowerLeft;
        private Point mapLowerRight;

        private Point viewBoundsNorthEast;
        private Point viewBoundsSouthWest;
        private Rect visibleRect;

        /**
         * Retrieve the point where the user should be scrolled,
         * or null if the user will not need to be scrolled
         *
         * @param gMap Needed for view info from the Google Maps API
         * @return the location in view coordinates to scroll GoogleMap to
         * or null if no scroll is needed.
         */
        LatLng getScrollToMapPosition(GoogleMap gMap)
        {
            // A null point means the camera is already over the image.
            Point newCenterPosition = getNearestMapPoint();

            LatLng scrollLatLng = null;
            if (newCenterPosition != null) {

                Projection proj = gMap.getProjection();
                // Turns the chosen screen point back into a LatLng that the camera can move to.
                scrollLatLng = proj.fromScreenLocation(newCenterPosition);

            }
            return scrollLatLng;
        }

        /**
         * Returns the nearest map point or null if the user should not be scrolled
         */
        protected Point getNearestMapPoint()
        {
            // Chooses the new screen centre by mode: nearest corner when both axes are off, a
            // point on the top or bottom edge for latitude, a point on the left or right edge for
            // longitude.
            OutOfBounds outOfBoundsMode = getOutOfBoundsMode();

            Point newViewCenter = null;
            Point cameraPosition = new Point(visibleRect.centerX(), visibleRect.centerY());
            switch (outOfBoundsMode) {
                case BOTH:
                    newViewCenter = closestCornerToPoint(mapUpperLeft, mapUpperRight, mapLowerLeft, cameraPosition);
                    break;

                case LATITUDE:
                    newViewCenter = closestPointVertical(cameraPosition);
                    break;

                case LONGITUDE:
                    newViewCenter = closestPointHorizontal(cameraPosition);
                    break;

                case NONE:
                    newViewCenter = null;
                    break;
            }

            if (newViewCenter != null) {
                CCLogger.verbose(TAG, "getNearestMapPoint: ",
                        String.format("scroll to (%s,%s)", newViewCenter.x, newViewCenter.y));
            }

            return newViewCenter;
        }

        /**
         *
         * @param viewCenter Coordinates of the center of the view
         * @return Point on the top or bottom edge of the ImageMap
         */
        private Point closestPointVertical(Point viewCenter)
        {

            CCLogger.verbose(TAG, "closestPointVertical: ",
                    String.format("camera=%s map_top=%s map_bottom=%s", viewCenter.y, mapUpperLeft.y, mapLowerRight.y));

            // If the image's top edge is on or below the screen top, the view snaps to that edge.
            // Otherwise it snaps to the bottom edge. The x coordinate stays the same.
            boolean uLeftFurtherNegative = mapUpperRight.y < 0;
            Point newViewCenter = null;
            if (!uLeftFurtherNegative) {
                newViewCenter = new Point(viewCenter.x, mapUpperLeft.y);
            } else {
                newViewCenter = new Point(viewCenter.x, mapLowerRight.y);
            }

            return newViewCenter;
        }

        /**
         *
         * @param viewCenter Coordinates of the center of the view
         * @return Point on the left or right edge of the ImageMap
         */
        private Point closestPointHorizontal(Point viewCenter)
        {

            CCLogger.verbose(TAG, "closestPointHorizontal: ",
                    String.format("camera=%s map_left=%s map_right=%s", viewCenter.x, mapUpperLeft.x, mapUpperRight.x));

            // If the image's left edge is on or right of the screen's left side, the view snaps to
            // it. Otherwise it snaps to the right edge. The y coordinate stays the same.
            boolean uLeftFurtherNegative = mapUpperLeft.x < 0;
            Point newViewCenter = null;
            if (!uLeftFurtherNegative) {
                newViewCenter = new Point(mapUpperLeft.x, viewCenter.y);
            } else {
                newViewCenter = new Point(mapUpperRight.x, viewCenter.y);
            }

            return newViewCenter;
        }

        /**
         * @return the nearest corner
         */
        private Point closestCornerToPoint(Point ul, Point ur, Point bl, Point viewCenter)
        {

            CCLogger.verbose(TAG, "closestPointHorizontal: ",
                    String.format("camera=%s map_left=%s map_right=%s", viewCenter.x, mapUpperLeft.x, mapUpperRight.x));

            Point newViewCenter = new Point(0, 0);
            if (viewCenter.x < ul.x) {
                newViewCenter.x = ul.x;
            } else if (viewCenter.x > ur.x) {
                newViewCenter.x = ur.x;
            }

            if (viewCenter.y < ul.y) {
                newViewCenter.y = ul.y;
            } else if (viewCenter.y > bl.y) {
                newViewCenter.y = bl.y;
            }

            return newViewCenter;
        }

        public void initWithGoogleMap(VisibleRegion visibleRegion, GoogleMap gMap)
        {
            Projection proj = gMap.getProjection();

            // Corner (0,0) is the image's upper-left pixel. Width and height give the other
            // corners, each projected to screen pixels.
            mapUpperLeft = proj.toScreenLocation(latLngFromPoint(0, 0));
            mapUpperRight = proj.toScreenLocation(latLngFromPoint(_map.widthSetting(), 0));
            mapLowerLeft = proj.toScreenLocation(latLngFromPoint(0, _map.heightSetting()));
            mapLowerRight = proj.toScreenLocation(latLngFromPoint(_map.widthSetting(), _map.heightSetting()));

            visibleRect = getVisibleRect(visibleRegion, proj);
        }

        /**
         * @return true if there's at least a part of the map in the view
         */
        protected boolean locationInsideMapBounds()
        {
            boolean isOutOfView = false;

            if (mapUpperLeft != null && mapUpperRight != null &&
                    mapLowerRight != null && mapLowerLeft != null) {
                // Builds the image rectangle in screen space as left, top, right, bottom, the
                // format that Rect.unflattenFromString reads.
                Rect mapRect = Rect.unflattenFromString(String.format("%s %s %s %s",
                        mapUpperLeft.x, mapUpperLeft.y, mapLowerRight.x, mapLowerRight.y));
                if (visibleRect != null && visibleRect.contains(mapRect)) {
                    isOutOfView = false;
                } else {

                    OutOfBounds mode = getOutOfBoundsMode();
                    CCLogger.verbose(TAG, "locationInsideMapBounds: ", "mode=" + mode.name());

                    isOutOfView = mode != ImageMapHelper.OutOfBounds.NONE;

                }

            }

            return !isOutOfView;
        }

        private Rect getVisibleRect(VisibleRegion visibleRegion, Projection proj)
        {
            // Screen y grows downward, so the north-east corner gives the top and right of the
            // rectangle, and the south-west corner gives the left and bottom.
            viewBoundsNorthEast = proj.toScreenLocation(visibleRegion.latLngBounds.northeast);
            viewBoundsSouthWest = proj.toScreenLocation(visibleRegion.latLngBounds.southwest);

            return Rect.unflattenFromString(String.format("%s %s %s %s",
                    viewBoundsSouthWest.x,
                    viewBoundsNorthEast.y,
                    viewBoundsNorthEast.x,
                    viewBoundsSouthWest.y));
        }

        /**
         * Compares the center of the visible rect with the screen positions
         * of the map corners to find on which axes the view is off the map
         */
        protected OutOfBounds getOutOfBoundsMode()
        {
            boolean oOB_WEST  = false;
            boolean oOB_EAST  = false;
            boolean oOB_NORTH = false;
            boolean oOB_SOUTH = false;

            boolean verticallySmaller = false;

            Point viewCenter = new Point(visibleRect.centerX(), visibleRect.centerY());

            // True when the view reaches past both the image's top and bottom. In that case no
            // vertical overflow is reported.
            verticallySmaller = visibleRect.top < mapUpperLeft.y &&
                    visibleRect.bottom > mapLowerLeft.y;

            //  check to the West and East
            if (viewCenter.x < mapUpperLeft.x) {
                oOB_WEST = true;

            } else if (viewCenter.x > mapUpperRight.x) {
                oOB_EAST = true;
            }

            if (!verticallySmaller) {

                //  check to the North and South
                if (viewCenter.y < mapUpperLeft.y) {
                    oOB_SOUTH = true;

                } else if (viewCenter.y > mapLowerLeft.y) {
                    oOB_NORTH = true;
                }
            }

            return OutOfBounds.fromValues(oOB_WEST, oOB_EAST, oOB_NORTH, oOB_SOUTH);
        }

        private LatLng latLngFromPoint(int x, int y)
        {
            MapPoint centerPoint = new MapPoint(x, y);
            return LocationWrapperFactory.mapPointToLatLng(centerPoint);
        }

        protected LatLngBounds getBounds()
        {
            // The bounds are the smallest LatLng box holding all four image corners.
            LatLngBounds.Builder builder = LatLngBounds.builder();

            LatLng upperLeft  = latLngFromPoint(0, 0);
            LatLng upperRight = latLngFromPoint(_map.widthSetting(), 0);
            LatLng bottomLeft = latLngFromPoint(0, _map.heightSetting());
            LatLng bottomRight = latLngFromPoint(_map.widthSetting(), _map.heightSetting());

            builder.include(upperLeft);
            builder.include(upperRight);
            builder.include(bottomLeft);
            builder.include(bottomRight);

            return builder.build();
        }

    }

    enum OutOfBounds
    {
        NONE,
        LATITUDE,
        LONGITUDE,
        BOTH;

        /**
         * Any vertical flag with any horizontal flag gives BOTH. Example: north and east give
         * BOTH, north alone gives LATITUDE, west alone gives LONGITUDE.
         */
        public static OutOfBounds fromValues(boolean west, boolean east, boolean north, boolean south)
        {
            if (south || north) {
                return west || east ? BOTH : LATITUDE;
            } else {
                return west || east ? LONGITUDE : NONE;
            }
        }
    }
}
