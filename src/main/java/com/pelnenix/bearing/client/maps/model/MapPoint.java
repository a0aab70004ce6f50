package com.pelnenix.bearing.client.maps.model;

/**
 * A point on an image map, in pixels of the full-resolution image (0,0 is the top-left corner).
 */
public class MapPoint {

    public final int x;
    public final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
