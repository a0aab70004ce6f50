/* Stand-in for Google Play Services maps' VisibleRegion (com.google.android.gms.maps.model.VisibleRegion):
   the part of the map shown on screen, given by its bounding box. */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
