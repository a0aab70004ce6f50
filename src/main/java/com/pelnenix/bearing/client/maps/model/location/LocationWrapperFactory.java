package com.pelnenix.bearing.client.maps.model.location;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between image-map pixels and the LatLng space of the map renderer. An image map is laid
 * on the Web Mercator world with its top-left corner at the world's centre (0, 0), leaving room on
 * every side for the view to be scrolled off the image (and snapped back), so that at
 * renderer zoom {@link #FULL_RESOLUTION_ZOOM} one screen pixel is one image pixel (image zoom 0,
 * tiles100); image zoom -1 (tiles50) is one renderer zoom lower, and so on.
 */
public class LocationWrapperFactory {

    /** Renderer zoom at which the image is shown at full resolution. */
    public static final int FULL_RESOLUTION_ZOOM = 8;

    /** Size of the Mercator world in image pixels: 256 * 2^FULL_RESOLUTION_ZOOM. */
    private static final double WORLD_SIZE = 256.0 * (1 << FULL_RESOLUTION_ZOOM);

    public static LatLng mapPointToLatLng(MapPoint point) {
        double longitude = point.x / WORLD_SIZE * 360.0;
        double n = -2.0 * Math.PI * point.y / WORLD_SIZE;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
