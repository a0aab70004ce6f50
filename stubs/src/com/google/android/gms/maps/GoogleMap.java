/* Stand-in for Google Play Services maps' GoogleMap (com.google.android.gms.maps.GoogleMap). There is
   no map renderer here: the stand-in is a camera (target, zoom) over a viewport of the given size,
   and hands out the matching Projection. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    public GoogleMap(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width, height);
    }
}
