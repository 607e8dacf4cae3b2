// Stand-in for the Google Maps (Play services) VisibleRegion: corners of the stand-in map's view, which draws nothing.
package com.google.android.gms.maps.model;

/**
 * Near is the bottom edge of the map view, far the top edge.
 */
public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
    }
}
