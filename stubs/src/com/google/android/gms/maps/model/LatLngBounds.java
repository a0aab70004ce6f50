/* Stand-in for Google Play Services maps' LatLngBounds (com.google.android.gms.maps.model.LatLngBounds):
   the south-west and north-east corners of a latitude/longitude rectangle. Its Builder grows the
   rectangle to include each point, extending the longitude span on the side that needs the
   smaller extension (so a box may cross the 180th meridian), as the original does. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);

            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!containsLongitude(longitude)) {
                // Distance to extend westwards vs. eastwards to reach the point.
                double westwards = ((west - longitude) % 360.0 + 360.0) % 360.0;
                double eastwards = ((longitude - east) % 360.0 + 360.0) % 360.0;
                if (westwards < eastwards) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double longitude) {
            return west <= east ? (west <= longitude && longitude <= east)
                    : (west <= longitude || longitude <= east);
        }
    }
}
